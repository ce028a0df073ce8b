/*
 * Group header that holds a type code, a title, the byte total of its entries, checked and expanded
 * flags, and its list of child AppNotice items.
 */
package com.dallavan.superapplocker.model;

import java.util.ArrayList;
import java.util.List;

public class Section {
    public static final int TYPE_0 = 0;
    public static final int TYPE_1 = 1;
    public static final int TYPE_2 = 2;
    public static final int TYPE_3 = 3;
    public static final int TYPE_4 = 4;
    public static final int TYPE_5 = 5;

    public int type;
    public String title;
    public long totalSize;
    public List<AppNotice> children;

    public boolean expanded;
    public boolean checked;

    /**
     * Sets nothing, so children stays null and checked stays false until they are assigned.
     */
    public Section() {

    }

    public Section(int type, String title) {
        this(type, title, true);
    }

    /**
     * Gives each section its own empty child list; the two-argument form passes true for
     * checked.
     */
    public Section(int type, String title, boolean checked) {
        this.type = type;
        this.title = title;
        this.children = new ArrayList<>();
        this.checked = checked;
    }

    /**
     * Stores the caller's list itself, so later changes to that list show up here; always checked.
     */
    public Section(int type, String title, long totalSize, List<AppNotice> children) {
        this.type = type;
        this.title = title;
        this.totalSize = totalSize;
        this.children = children;
        this.checked = true;
    }
}
