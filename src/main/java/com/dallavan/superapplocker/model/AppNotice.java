/*
 * Tree node for a notice, with a level, child notices and expanded and enabled flags. One
 * constructor takes a package name and flags, the other a name and an icon. Its natural order puts
 * the newest time first.
 */
package com.dallavan.superapplocker.model;

import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public class AppNotice implements Comparable {
    public static final int LEVEL_0 = 0;
    public static final int LEVEL_1 = 1;
    public static final int LEVEL_2 = 2;
    public static final int LEVEL_3 = 3;
    public static final int LEVEL_4 = 4;

    public int level;
    public List<AppNotice> children = new ArrayList<>();
    public boolean expanded = false;
    public boolean enabled = true;

    public int kind;
    public int flags;

    public String title;
    public String packageName;
    public long time;

    public boolean selected;

    public String name;
    public Drawable icon;

    public AppNotice() {
    }

    /**
     * Fills the package-based fields and leaves name and icon null; the notice starts selected.
     */
    public AppNotice(int kind, int flags, String title, String packageName, long time) {
        this.kind = kind;
        this.flags = flags;

        this.title = title;
        this.packageName = packageName;
        this.time = time;

        this.selected = true;
    }

    /**
     * Fills name and icon, leaves packageName null and flags at zero; the notice starts selected.
     */
    public AppNotice(int kind, String name, String title, Drawable icon, long time) {
        this.kind = kind;
        this.flags = 0;

        this.name = name;
        this.title = title;
        this.icon = icon;
        this.time = time;

        this.selected = true;
    }

    /**
     * Sorts newest first: a notice at 500 against one at 300 returns -1, so it comes first; equal
     * times return 0.
     */
    public int compareByTime(@NonNull AppNotice other) {
        if (this.time > other.time) {
            return -1;
        } else {
            return this.time < other.time ? 1 : 0;
        }
    }

    @Override
    public int compareTo(@NonNull Object o) {
        return compareByTime((AppNotice) o);
    }
}
