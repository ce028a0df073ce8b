/*
 * Vault entry that adds a file path to the inherited name and type, which the full constructor
 * passes to the parent.
 */
package com.dallavan.superapplocker.photovault.model;

public class VaultImage extends VaultItem {
    private String path;

    public VaultImage() {
    }

    public VaultImage(String name, int type, String path) {
        super( name,  type);
        this.path = path;
    }

    public String getPath() {
        return this.path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getCoverPath() {
        return this.path;
    }

    public String getBucketName() {
        return getName();
    }

    public void setBucketName(String bucketName) {
        setName(bucketName);
    }

    public int getFileCount() {
        return getCount();
    }
}
