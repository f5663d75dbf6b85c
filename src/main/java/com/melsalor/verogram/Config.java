package com.melsalor.verogram;

/**
 * Server addresses and code types. Every URL hangs off one setting, the system property
 * verogram.server, which points the app at the product server (on this machine, stubs/server).
 */
final class Config {
    static final String SERVER_URL = System.getProperty("verogram.server", "http://localhost:8080/");
    static final String LOGIN_URL = SERVER_URL + "login";
    static final String CODE_REPORT_URL = SERVER_URL + "codes";
    static final String PRODUCTS_IMAGE_URL = SERVER_URL + "images/";

    static final String SCANNED_VERO_TYPE = "vero";
    static final String MANUAL_INPUT_TYPE = "manual";
}
