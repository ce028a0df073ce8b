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
    private String hiddenName;
    private String rootPath;
    private String filePath;
    private String album;
    private long fileSize;
    private long dateAdded;
    private String originName;
    private String originPath;
    private String hiddenPath;
    private int id;
    private int folderId;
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
     * The granted SD card tree the file was hidden from; setRootPath is its only writer.
     */
    public String getRootPath() {
        return this.rootPath;
    }

    public void setRootPath(String rootPath) {
        this.rootPath = rootPath;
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

    /** Display name, the same field as setOriginName. */
    public void setName(String name) {
        this.originName = name;
    }

    /** Full original path, the same field as setOriginPath. */
    public void setPath(String path) {
        this.originPath = path;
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
     * Hidden name, root path, album, size, date, kind codes and selection keep their defaults (null, 0,
     * false) until set.
     */
    public VaultFileInfo(String filePath, String originName, String originPath, String hiddenPath) {
        this.filePath = filePath;
        this.originPath = originPath;
        this.originName = originName;
        this.hiddenPath = hiddenPath;
    }

    public VaultFileInfo() {
    }

    public String getHiddenPath() {
        return this.hiddenPath;
    }

    public void setHiddenPath(String hiddenPath) {
        this.hiddenPath = hiddenPath;
    }

    public String getOriginPath() {
        return this.originPath;
    }

    public void setOriginPath(String originPath) {
        this.originPath = originPath;
    }

    public String getOriginName() {
        return this.originName;
    }

    public void setOriginName(String originName) {
        this.originName = originName;
    }

    public String getHiddenName() {
        return this.hiddenName;
    }

    public void setHiddenName(String hiddenName) {
        this.hiddenName = hiddenName;
    }

    public int getId() {
        return this.id;
    }

    public void setId(int id) {
        this.id = id;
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

    public int getFolderId() {
        return this.folderId;
    }

    public void setFolderId(int folderId) {
        this.folderId = folderId;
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
