/*
 * Holds one installed app's label, package name and icon, plus two exclusion flags that the list
 * rows read. excluded is the user's choice and flips when the row's checkbox is clicked;
 * defaultExcluded marks an app whose row stays checked and disabled. Name and package are fixed;
 * the icon and both flags can change after construction.
 */
package com.symedex.notifly.model;

import android.graphics.drawable.Drawable;

/**
 * An installed app as the exclude list shows it.
 */
public class AppInfo {
    private final String name;
    private final String packageName;
    private Drawable icon;
    private boolean excluded;
    private boolean defaultExcluded;

    public AppInfo(String name, String packageName, Drawable icon) {
        this.name = name;
        this.packageName = packageName;
        this.icon = icon;
    }

    public String getName() {
        return name;
    }

    public String getPackageName() {
        return packageName;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public boolean isExcluded() {
        return excluded;
    }

    public void setExcluded(boolean excluded) {
        this.excluded = excluded;
    }

    public boolean isDefaultExcluded() {
        return defaultExcluded;
    }

    public void setDefaultExcluded(boolean defaultExcluded) {
        this.defaultExcluded = defaultExcluded;
    }
}
