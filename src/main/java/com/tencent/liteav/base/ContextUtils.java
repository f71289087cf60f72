package com.tencent.liteav.base;

import android.content.Context;

/**
 * Holds the application context, which the host hands in once at start-up.
 */
public class ContextUtils {
    private static volatile Context sApplicationContext;

    public static void initApplicationContext(Context context) {
        // Keeps the application context, not the one passed, so a passed activity is not held for
        // the life of the process.
        sApplicationContext = context.getApplicationContext();
    }

    public static Context getApplicationContext() {
        // Null until initApplicationContext has run.
        return sApplicationContext;
    }
}
