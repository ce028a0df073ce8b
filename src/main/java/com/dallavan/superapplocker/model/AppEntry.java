/*
 * Mutable record of per-package data: the app name and package name, an icon, a category, the
 * version name, install time and APK size, a list group and four boolean flags.
 */
package com.dallavan.superapplocker.model;

import android.graphics.drawable.Drawable;

public class AppEntry {
    public String category;
    public long installTime;
    public String appName;

    public String packageName;
    public Drawable icon;

    public long apkSize;
    public String versionName;

    public int group;

    public boolean locked;
    public boolean hidden;
    public boolean muted;
    public boolean pinned;

    /**
     * Strings start empty rather than null, so they can be compared or shown at once; numbers
     * start at zero and the icon at null.
     */
    public AppEntry() {
        appName = "";
        packageName = "";
        category = "";
        versionName = "";
        locked = false;
        hidden = false;
        muted = false;
        pinned = false;
    }
}
