/*
 * Bean for a row with an icon, a title, a float rating and a time; its natural order sorts by
 * rating, highest first, and ignores the time.
 */
package com.dallavan.superapplocker.model;

import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;

public class RatedAppItem implements Comparable {
    private Drawable icon;
    private String title;
    private float rating;
    private long time;

    public RatedAppItem() {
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

    public float getRating() {
        return this.rating;
    }

    public void setRating(float rating) {
        this.rating = rating;
    }

    public long getTime() {
        return this.time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    @Override
    public int compareTo(@NonNull Object another) {
        float compareRating = ((RatedAppItem)another).getRating();
        if (this.rating > compareRating) {
            return -1;
        } else {
            return this.rating < compareRating ? 1 : 0;
        }
    }
}
