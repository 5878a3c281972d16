package com.a.a;

import android.app.Activity;

import com.readystatesoftware.systembartint.SystemBarTintManager;

/**
 * Outside code: the status bar tint library under its shrunk name. Hands on to
 * SystemBarTintManager from the systembartint jar.
 */
public class a_2 {
    private final SystemBarTintManager manager;

    public a_2(Activity activity) {
        manager = new SystemBarTintManager(activity);
    }

    /** Enables or disables the status bar tint. */
    public void a(boolean enabled) {
        manager.setStatusBarTintEnabled(enabled);
    }

    /** Tints the status bar with a colour resource. */
    public void a(int colorRes) {
        manager.setStatusBarTintResource(colorRes);
    }
}
