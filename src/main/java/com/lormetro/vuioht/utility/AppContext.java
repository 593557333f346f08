/*
 * Keeps one process-wide Context in a static field. setContext stores it and a later call replaces
 * it; getContext returns null before the first setContext and after clearContext.
 */
package com.lormetro.vuioht.utility;

import android.content.Context;

/**
 * Holds the application context that init hands in, for the parts that have none of their own.
 */
public final class AppContext {

    private static Context context;

    private AppContext() {
    }

    /**
     * Keeps the application context, not the given one, so an Activity passed in is not held.
     */
    public static void setContext(Context context) {
        Context applicationContext = context.getApplicationContext();
        AppContext.context = applicationContext != null ? applicationContext : context;
    }

    public static Context getContext() {
        return context;
    }

    public static void clearContext() {
        context = null;
    }
}
