/*
 * Bean for a list row with an icon, a title, a subtitle, a selection state and a memory size; its
 * natural order puts the largest memory size first.
 */
package com.dallavan.superapplocker.model;

import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;

public class RecentAppItem implements Comparable{
    private Drawable icon;
    private String title;
    private boolean selected;
    private String subtitle;
    private long memorySize;

    public Drawable getIcon() { return icon; }

    public void setIcon(Drawable icon) { this.icon = icon; }

    public String getTitle() { return title; }

    public void setTitle(String title) { this.title = title; }

    public boolean isSelected() { return selected; }

    public void setSelected(boolean selected) { this.selected = selected; }

    public long getMemorySize() { return memorySize; }

    public void setMemorySize(long memorySize) { this.memorySize = memorySize; }

    @Override
    public int compareTo(@NonNull Object o) {
        long compareSize = ((RecentAppItem)o).getMemorySize();
        if (this.memorySize > compareSize) {
            return -1;
        } else if (this.memorySize < compareSize) {
            return 1;
        } else {
            return 0;
        }
    }

    public String getSubtitle() { return subtitle; }

    public void setSubtitle(String subtitle) { this.subtitle = subtitle; }
}
