package com.melsalor.verogram;

import java.io.Serializable;

/**
 * A product code as the decoder or the code field gives it: its content, its type and, for a
 * protected code, the password that must be typed before the product is shown.
 */
final class CodeStruct implements Serializable {
    boolean codeIsProtected;
    String type;
    String password;
    String content;

    CodeStruct(boolean codeIsProtected, String type, String password, String content) {
        this.codeIsProtected = codeIsProtected;
        this.type = type;
        this.password = password;
        this.content = content;
    }
}
