/*
 * Keeps the user's excluded packages as keys in the excluded_apps preferences file, behind one
 * static instance. init must run before getInstance returns anything other than null. isExcluded
 * checks only whether the key is present, not the value stored under it.
 */
package com.symedex.notifly.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The packages the user excluded from mirroring, kept in SharedPreferences with one key a package.
 */
public class ExcludedAppsStore {
    private static ExcludedAppsStore instance;

    private final SharedPreferences prefs;

    private ExcludedAppsStore(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public static void init(Context context) {
        // Calling init again builds a new instance over the same file.
        instance = new ExcludedAppsStore(context.getSharedPreferences("excluded_apps", Context.MODE_PRIVATE));
    }

    public static ExcludedAppsStore getInstance() {
        return instance;
    }

    public boolean isExcluded(String packageName) {
        return prefs.contains(packageName);
    }

    public void addExcluded(String packageName) {
        prefs.edit().putBoolean(packageName, true).apply();
    }

    public void removeExcluded(String packageName) {
        prefs.edit().remove(packageName).apply();
    }
}
