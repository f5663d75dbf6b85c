package com.melsalor.verogram;

import android.content.Context;

/**
 * The application context, set once by the first screen of a process.
 */
final class AppContext {
    private static Context context;

    static Context context() {
        return context;
    }

    static void setContext(Context c) {
        context = c;
    }
}
