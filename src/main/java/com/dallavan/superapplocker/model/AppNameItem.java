/*
 * Bean for a selectable row with an icon and a title; its natural order sorts by title.
 */
package com.dallavan.superapplocker.model;

import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;

public class AppNameItem implements Comparable {
    private Drawable icon;
    private String title;
    private boolean selected;

    public AppNameItem() {
    }

    public Drawable getIcon() {
        return this.icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public int compareTo(@NonNull Object another) {
        String compareTitle = ((AppNameItem)another).getTitle();
        return this.title.compareTo(compareTitle);
    }

    public boolean isSelected() {
        return this.selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
