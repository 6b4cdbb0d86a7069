package org.welrodor;

import android.content.Context;

/**
 * Holds the application context so that code without its own Context
 * can reach it.
 * Initialized in WelrodorApp.onCreate().
 */
public final class AppContextHolder {

    private static Context appContext;

    private AppContextHolder() {}

    public static void init(Context ctx) {
        // Keeps the application context, not the caller's, so no Activity is retained.
        appContext = ctx.getApplicationContext();
    }

    public static Context get() {
        // Returns null before init runs.
        return appContext;
    }
}
