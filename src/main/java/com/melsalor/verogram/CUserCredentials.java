package com.melsalor.verogram;

/**
 * A saved username and password pair.
 */
final class CUserCredentials {
    String username;
    String password;

    CUserCredentials(String username, String password) {
        this.username = username;
        this.password = password;
    }
}
