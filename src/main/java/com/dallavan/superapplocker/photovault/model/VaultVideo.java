/*
 * Vault entry that adds only a selection flag to the inherited name and type; the flag starts
 * false. A hidden folder is stored in it: name = folder name, type = file count, count = folder id.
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

    public String getHiddenFolder() {
        return getName();
    }

    public void setHiddenFolder(String hiddenFolder) {
        setName(hiddenFolder);
    }

    public int getFileSum() {
        return getType();
    }

    public void setFileSum(int fileSum) {
        setType(fileSum);
    }

    public int getFileCount() {
        return getType();
    }

    public int getFolderId() {
        return getCount();
    }

    public void setFolderId(int folderId) {
        setCount(folderId);
    }

    public int getId() {
        return getCount();
    }
}
