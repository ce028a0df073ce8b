/*
 * Mutable snapshot of one notification: the source package, title, text and icon, the
 * PendingIntent it carries, and an enabled flag that the list checkbox edits.
 */
package com.dallavan.superapplocker.model.notify;

import android.app.PendingIntent;
import android.graphics.drawable.Drawable;

public class NotifyInfo {
    private String packageName;
    private String title;
    private String text;

    private Drawable icon;
    private PendingIntent intent;
    /**
     * Switch for each notification; NotifierNotifyAdapter shows it as the checkbox state and dims
     * the box while it is false.
     */
    private boolean enabled;

    public NotifyInfo() {

    }

    /**
     * Keeps references to the given icon and PendingIntent. The text may be null or the string
     * "null", and the adapter hides both.
     */
    public NotifyInfo(String packageName, String title, String text, Drawable icon,
                      PendingIntent intent, boolean enabled) {
        this.packageName = packageName;
        this.title = title;
        this.text = text;
        this.icon = icon;
        this.intent = intent;
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    /**
     * Returns the stored PendingIntent, or null if none was set.
     */
    public PendingIntent getIntent() {
        return intent;
    }

    public void setIntent(PendingIntent intent) {
        this.intent = intent;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }
}
