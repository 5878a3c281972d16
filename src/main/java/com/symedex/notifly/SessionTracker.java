/*
 * Adds up one screen's foreground time over its resume and pause pairs and logs the total once on
 * stop. The state is static and shared by every caller, so only one session is timed at a time,
 * and start must come first to name the screen and reset the total.
 */
package com.symedex.notifly;

import android.app.Activity;
import android.os.SystemClock;

import com.symedex.notifly.util.AppLog;

/**
 * Times a screen's session in the foreground and logs its length when the session stops.
 */
public class SessionTracker {
    private static final String logTag = AppLog.tagFor(SessionTracker.class);

    private static String screen;
    /**
     * -1 means not resumed, so a second pause in a row adds nothing.
     */
    private static long resumedAt = -1;
    private static long foregroundMillis;

    public static void start(Activity activity) {
        screen = activity.getClass().getSimpleName();
        foregroundMillis = 0;
    }

    public static void resume() {
        resumedAt = SystemClock.elapsedRealtime();
    }

    public static void pause() {
        if (resumedAt >= 0) {
            foregroundMillis += SystemClock.elapsedRealtime() - resumedAt;
            resumedAt = -1;
        }
    }

    public static void stop() {
        // Counts a span that is still running, e.g. resumed at 1000 and stopped at 4000 adds 3000
        // ms before the line is logged.
        pause();
        if (screen != null) {
            AppLog.info(logTag, screen + " session: " + foregroundMillis + " ms in the foreground");
            screen = null;
        }
    }
}
