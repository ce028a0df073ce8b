/*
 * Mutable record of per-package data: a label, an icon, a category, a note, first and last seen
 * times, a priority and four boolean flags.
 */
package com.dallavan.superapplocker.model;

import android.graphics.drawable.Drawable;

public class AppEntry {
    public String category;
    public long lastSeen;
    public String packageName;

    public String label;
    public Drawable icon;

    public long firstSeen;
    public String note;

    public int priority;

    public boolean locked;
    public boolean hidden;
    public boolean muted;
    public boolean pinned;

    /**
     * Strings start empty rather than null, so they can be compared or shown at once; numbers
     * start at zero and the icon at null.
     */
    public AppEntry() {
        packageName = "";
        label = "";
        category = "";
        note = "";
        locked = false;
        hidden = false;
        muted = false;
        pinned = false;
    }
}
