/*
 * Mutable holder of one lock style choice: the lock mode, the style within it, the preview
 * drawable id, and a selected flag.
 */
package com.dallavan.superapplocker.model;

public class LockConfig {
    private int mode;
    private int style;
    private boolean selected;
    private int previewRes;

    /**
     * The constructor does not take selected, so every new config starts unselected until
     * setSelected(true) is called. None of the setters checks ranges; any int is stored as given.
     */
    public LockConfig(int mode, int style, int previewRes) {
        this.mode = mode;
        this.style = style;
        this.previewRes = previewRes;
    }

    public int getMode() {
        return this.mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getStyle() {
        return this.style;
    }

    public void setStyle(int style) {
        this.style = style;
    }

    public boolean isSelected() {
        return this.selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public int getPreviewRes() {
        return this.previewRes;
    }

    public void setPreviewRes(int previewRes) {
        this.previewRes = previewRes;
    }
}
