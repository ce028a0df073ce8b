/*
 * Vault entry that adds only a selection flag to the inherited name and type; the flag starts
 * false.
 */
package com.dallavan.superapplocker.photovault.model;

public class VaultVideo extends VaultItem {
    private boolean selected;

    public VaultVideo() {
    }

    public VaultVideo(String name, int type) {
        super(name, type);
    }

    public boolean isSelected() {
        return this.selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
