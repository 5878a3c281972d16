package com.symedex.notifly.util;

import android.util.Log;

/**
 * Writes the app's log lines, tagged with the simple name of the class that writes them.
 */
public class AppLog {

    /**
     * SessionTracker's tag is "SessionTracker". MainActivityTest reads the logs by that tag.
     */
    public static String tagFor(Class<?> cls) {
        return cls.getSimpleName();
    }

    /**
     * Each method passes through to android.util.Log at the matching level.
     */
    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }
}
