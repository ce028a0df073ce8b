/*
 * Mutable record of one security-risks row: a title, an icon drawable id and a description.
 */
package com.dallavan.superapplocker.model;

public class LockRecord {
    private String title;
    private int iconRes;
    private String description;

    public LockRecord(String title, int iconRes, String description) {
        this.title = title;
        this.iconRes = iconRes;
        this.description = description;
    }

    /**
     * Leaves both strings null and the icon id at 0 until the setters fill them.
     */
    public LockRecord() {
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getIconRes() {
        return this.iconRes;
    }

    public void setIconRes(int iconRes) {
        this.iconRes = iconRes;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
