/*
 * Serializable record of one media file: its paths, naming, size, date added and integer kind
 * codes, plus a selection flag for list screens. Every field is set only through the four-path
 * constructor or setters, and nothing is checked. Sorting through compareTo puts the newest date
 * added first.
 */
package com.dallavan.superapplocker.photovault.model;

import android.support.annotation.NonNull;

import java.io.Serializable;

public class VaultFileInfo implements Serializable, Comparable {
    private String title;
    private String extension;
    private String filePath;
    private String album;
    private long fileSize;
    private long dateAdded;
    private String folderPath;
    private String fileName;
    private String thumbnailPath;
    private int itemType;
    private int sortOrder;
    private int mediaType;
    private boolean selected;
    private String uri;

    /**
     * Comparable is raw, so the argument is cast. Anything other than a VaultFileInfo throws
     * ClassCastException, and a null argument throws when its date is read.
     */
    @Override
    public int compareTo(@NonNull Object o) {
        return compareByDate((VaultFileInfo) o);
    }

    /**
     * Returns the extension field despite its name; setExtension is its only writer.
     */
    public String getAlbumExtension() {
        return this.extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public String getAlbum() {
        return this.album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public String getBucketName() {
        return this.album;
    }

    public void setBucketName(String bucketName) {
        this.album = bucketName;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    /** Display name, the same field as setFolderPath. */
    public void setName(String name) {
        this.folderPath = name;
    }

    /** Full original path, the same field as setFileName. */
    public void setPath(String path) {
        this.fileName = path;
    }

    public void setType(int type) {
        this.mediaType = type;
    }

    public void setSize(long size) {
        this.fileSize = size;
    }

    public void setDateModified(long dateModified) {
        this.dateAdded = dateModified;
    }

    /**
     * Title, extension, album, size, date, kind codes and selection keep their defaults (null, 0,
     * false) until set.
     */
    public VaultFileInfo(String filePath, String folderPath, String fileName, String thumbnailPath) {
        this.filePath = filePath;
        this.fileName = fileName;
        this.folderPath = folderPath;
        this.thumbnailPath = thumbnailPath;
    }

    public VaultFileInfo() {
    }

    public String getThumbnailPath() {
        return this.thumbnailPath;
    }

    public void setThumbnailPath(String thumbnailPath) {
        this.thumbnailPath = thumbnailPath;
    }

    public String getFileName() {
        return this.fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFolderPath() {
        return this.folderPath;
    }

    public void setFolderPath(String folderPath) {
        this.folderPath = folderPath;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getItemType() {
        return this.itemType;
    }

    public void setItemType(int itemType) {
        this.itemType = itemType;
    }

    public void setDateAdded(long dateAdded) {
        this.dateAdded = dateAdded;
    }

    public String getFilePath() {
        return this.filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public long getFileSize() {
        return this.fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public int getSortOrder() {
        return this.sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public long getDateAdded() {
        return this.dateAdded;
    }

    public int getMediaType() {
        return this.mediaType;
    }

    public boolean isSelected() {
        return this.selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setMediaType(int mediaType) {
        this.mediaType = mediaType;
    }

    /**
     * Gives 1 when this item is older, -1 when it is newer and 0 for equal dates, so an ascending
     * sort puts newer dates first. Example: this 100, that 200 gives 1; this 200, that 100 gives -1.
     */
    public int compareByDate(@NonNull VaultFileInfo that) {
        if (this.dateAdded < that.getDateAdded())
            return 1;
        if (this.dateAdded > that.getDateAdded())
            return -1;
        return 0;
    }
}
