/*
 * Tree node for a junk entry, with a level, child notices and expanded and enabled flags. One
 * constructor takes a file type and a package name or file path, the other a name and an icon.
 * Its natural order puts the largest size first.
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

    public int id;
    public int fileType;

    public String title;
    public String packageName;
    public long size;

    public boolean selected;

    public String name;
    public Drawable icon;

    public AppNotice() {
    }

    /**
     * Fills the package-based fields and leaves name and icon null; the notice starts selected.
     */
    public AppNotice(int id, int fileType, String title, String packageName, long size) {
        this.id = id;
        this.fileType = fileType;

        this.title = title;
        this.packageName = packageName;
        this.size = size;

        this.selected = true;
    }

    /**
     * Fills name and icon, leaves packageName null and fileType at zero; the notice starts selected.
     */
    public AppNotice(int id, String name, String title, Drawable icon, long size) {
        this.id = id;
        this.fileType = 0;

        this.name = name;
        this.title = title;
        this.icon = icon;
        this.size = size;

        this.selected = true;
    }

    /**
     * Sorts largest first: a notice of 500 against one of 300 returns -1, so it comes first; equal
     * sizes return 0.
     */
    public int compareBySize(@NonNull AppNotice other) {
        if (this.size > other.size) {
            return -1;
        } else {
            return this.size < other.size ? 1 : 0;
        }
    }

    @Override
    public int compareTo(@NonNull Object o) {
        return compareBySize((AppNotice) o);
    }
}
