/*
 * Keeps the application instance in a static field from onCreate on, so getAppContext works
 * anywhere afterwards, and carries product info and description strings that callers set and read.
 */
package com.melsalor.verogram;

import android.app.Application;
import android.content.Context;

public final class ScannerApplication extends Application {
    private static Context appContext;
    private String productInfo;
    private String description;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
    }

    /**
     * Returns null until the application's onCreate has run.
     */
    public static Context getAppContext() {
        return ScannerApplication.appContext;
    }

    public void setProductInfo(String _productInfo) {
        productInfo = _productInfo;
    }
    public String getProductInfo() {    return productInfo; }

    public String getDescription () { return description;}
    public void setDescription( String _description) {description = _description;}
}
