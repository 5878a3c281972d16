package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Stand-in for the Play services availability check (outside code, shrunk name): services are
 * available when the device has the package com.google.android.gms installed, else missing.
 */
public class c {
    private static final int MISSING = 1;

    /** Returns 0 when Play services are available, else MISSING. */
    public static int a(Context context) {
        try {
            // Only checks that the package exists; the real check also reports outdated or
            // disabled services.
            context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            return 0;
        } catch (PackageManager.NameNotFoundException e) {
            return MISSING;
        }
    }

    /** Whether the user can recover from the error, by installing Play services. */
    public static boolean b(int code) {
        return code == MISSING;
    }

    /** The error dialog for a recoverable code. */
    public static Dialog a(int code, Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services are missing on this device; install them to sign in.")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
