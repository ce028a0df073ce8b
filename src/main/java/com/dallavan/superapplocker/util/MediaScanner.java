/*
 * Builds an in-memory gallery index from the system MediaStore, kept in three static collections
 * that every method here shares: bucket names in first-seen order, one representative VaultImage
 * per bucket, and per-bucket lists of VaultFileInfo. loadImages and loadVideos each empty all
 * three before filling them, so only the latest load's results are present, and both finish by
 * calling updateFolderCounts. clearCache drops the collections entirely. deleteFromMediaStore and
 * insertIntoMediaStore add or remove single MediaStore rows by file path and never touch the
 * cached collections.
 */
package com.dallavan.superapplocker.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.dallavan.superapplocker.photovault.model.VaultFileInfo;
import com.dallavan.superapplocker.photovault.model.VaultImage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MediaScanner {
    /**
     * Distinct bucket names in the order their first file appeared in the date-descending query;
     * mediaFolders gets an entry exactly when a name is added here, so the two lists stay the same
     * length and order.
     */
    public static List<String> mediaBucketNames;
    /**
     * One entry per bucket, holding the bucket name, the path of the newest file seen in it, and a
     * count that only updateFolderCounts sets.
     */
    public static List<VaultImage> mediaFolders;
    /**
     * Maps each bucket name to its existing files, newest first; a null bucket name from the
     * cursor becomes a null key, which HashMap accepts.
     */
    public static HashMap<String, List<VaultFileInfo>> mediaItemsByBucket;

    /**
     * Drops the three collections instead of emptying them, so a caller still holding an old list
     * keeps its contents; the next load creates fresh ones.
     */
    public static void clearCache() {
        if (mediaBucketNames != null) {
            mediaBucketNames = null;
        }
        if (mediaFolders != null) {
            mediaFolders = null;
        }
        if (mediaItemsByBucket != null) {
            mediaItemsByBucket = null;
        }
    }

    /**
     * Rebuilds the shared collections from every image row in external MediaStore storage,
     * discarding any video results from loadVideos. Because rows arrive sorted by date_modified
     * descending, the first row seen for a bucket supplies that bucket's folder entry, so each
     * folder's path is its newest image.
     */
    public static void loadImages(Context context) {
        String BUCKET = MediaStore.Images.Media.BUCKET_DISPLAY_NAME;
        // Existing lists are cleared in place rather than replaced, so references held elsewhere
        // see the new contents.
        if (mediaBucketNames == null) {
            mediaBucketNames = new ArrayList();
        } else {
            mediaBucketNames.clear();
        }
        if (mediaFolders == null) {
            mediaFolders = new ArrayList();
        } else {
            mediaFolders.clear();
        }
        if (mediaItemsByBucket == null) {
            mediaItemsByBucket = new HashMap();
        } else {
            mediaItemsByBucket.clear();
        }
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID, BUCKET, MediaStore.Images.Media.SIZE, MediaStore.Images.Media.DATE_MODIFIED}, null, null, "date_modified DESC");
        int idIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
        int pathIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        int bucketIndex = cursor.getColumnIndexOrThrow(BUCKET);
        int sizeIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE);
        int dateModifiedIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_MODIFIED);
        while (cursor.moveToNext()) {
            int imageId = cursor.getInt(idIndex);
            // Appends the row id to the images collection URI, e.g. id 42 gives that URI ending in
            // /42; only images get a URI, the video loader sets none.
            Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageId);
            VaultImage media = new VaultImage();
            String path = cursor.getString(pathIndex);
            String bucketName = cursor.getString(bucketIndex);
            long fileSize = cursor.getLong(sizeIndex);
            long dateModified = cursor.getLong(dateModifiedIndex);
            // The empty branch skips rows whose file is gone from disk, so they land in no
            // collection and counts cover only files that exist.
            if (!new File(path).exists()) {
            } else {
                media.setBucketName(bucketName);
                media.setPath(path);
                VaultFileInfo item = new VaultFileInfo();
                item.setBucketName(bucketName);
                item.setPath(path);
                // Type 0 marks an image and loadVideos uses 1, the same codes insertIntoMediaStore
                // accepts.
                item.setType(0);
                item.setName(new File(path).getName());
                item.setDateModified(dateModified);
                item.setSize(fileSize);
                item.setUri(uri.toString());
                // The first item of a bucket creates its list and later ones append, which keeps
                // each list in newest-first order.
                List<VaultFileInfo> bucketItems = mediaItemsByBucket.get(item.getBucketName());
                if (bucketItems == null) {
                    bucketItems = new ArrayList();
                    bucketItems.add(item);
                    mediaItemsByBucket.put(item.getBucketName(), bucketItems);
                } else {
                    bucketItems.add(item);
                }
                // The folder added here is the one built for this row, which is the newest file of
                // the bucket because of the query order.
                if (!mediaBucketNames.contains(media.getBucketName())) {
                    mediaBucketNames.add(media.getBucketName());
                    mediaFolders.add(media);
                }
            }
        }
        // Counts can only be set once all rows are grouped; every folder has a map entry because
        // it was added in the same branch that filled the map.
        updateFolderCounts();
        cursor.close();
    }

    /**
     * Same rebuild as loadImages but over the video collection, discarding any image results;
     * items get type 1 and no content URI, and each folder's path is the newest video in its
     * bucket.
     */
    public static void loadVideos(Context context) {
        String BUCKET = MediaStore.Video.Media.BUCKET_DISPLAY_NAME;
        String DATE = "date_modified";
        if (mediaBucketNames == null) {
            mediaBucketNames = new ArrayList();
        } else {
            mediaBucketNames.clear();
        }
        if (mediaFolders == null) {
            mediaFolders = new ArrayList();
        } else {
            mediaFolders.clear();
        }
        if (mediaItemsByBucket == null) {
            mediaItemsByBucket = new HashMap();
        } else {
            mediaItemsByBucket.clear();
        }
        Cursor cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Video.Media.DATA, BUCKET, MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.SIZE, DATE}, null, null, "date_modified DESC");
        int pathIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
        int bucketIndex = cursor.getColumnIndexOrThrow(BUCKET);
        int sizeIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE);
        int dateModifiedIndex = cursor.getColumnIndexOrThrow(DATE);
        while (cursor.moveToNext()) {
            VaultImage media = new VaultImage();
            String path = cursor.getString(pathIndex);
            String bucketName = cursor.getString(bucketIndex);
            long fileSize = cursor.getLong(sizeIndex);
            long dateModified = cursor.getLong(dateModifiedIndex);
            if (!new File(path).exists()) {
            } else {
                media.setBucketName(bucketName);
                media.setPath(path);
                VaultFileInfo item = new VaultFileInfo();
                item.setBucketName(bucketName);
                item.setPath(path);
                item.setType(1);
                item.setName(new File(path).getName());
                item.setSize(fileSize);
                item.setDateModified(dateModified);
                DebugLog.d("NameFoldereeeee " + bucketName);
                List<VaultFileInfo> bucketItems = mediaItemsByBucket.get(item.getBucketName());
                if (bucketItems == null) {
                    bucketItems = new ArrayList();
                    bucketItems.add(item);
                    mediaItemsByBucket.put(item.getBucketName(), bucketItems);
                } else {
                    bucketItems.add(item);
                }
                if (!mediaBucketNames.contains(media.getBucketName())) {
                    mediaBucketNames.add(media.getBucketName());
                    mediaFolders.add(media);
                }
            }
        }
        updateFolderCounts();
        cursor.close();
    }

    /**
     * Removes the MediaStore row for a file by matching the _data column in the external Files
     * collection, which covers images and videos alike. The canonical path is tried first, falling
     * back to the absolute path when canonicalisation throws. If that delete removes nothing and
     * the absolute path differs, for example for a path through a symbolic link, a second delete
     * uses the absolute path. The file on disk is not touched.
     */
    public static void deleteFromMediaStore(Context context, String path) {
        ContentResolver resolver = context.getContentResolver();
        File file = new File(path);
        String key = "";
        try {
            key = file.getCanonicalPath();
        } catch (IOException e) {
            key = file.getAbsolutePath();
        }
        Uri uriContent = MediaStore.Files.getContentUri("external");
        if (resolver.delete(uriContent, "_data=?", new String[]{key}) == 0 && !file.getAbsolutePath().equals(key)) {
            resolver.delete(uriContent, "_data=?", new String[]{file.getAbsolutePath()});
        }
        DebugLog.d("DONEEEE " + path);
    }

    /**
     * Registers a file in MediaStore: type 0 targets the image collection, type 1 the video
     * collection, and any other type leaves the values empty and the target URI null. Title and
     * size are read from the file at call time, and date_added comes from
     * System.currentTimeMillis(), which is in milliseconds. With a null context nothing is
     * inserted or broadcast.
     */
    public static void insertIntoMediaStore(Context context, String path, int type) {
        ContentValues values = new ContentValues();
        Uri url = null;
        if (type == 0) {
            values.put("title", new File(path).getName());
            values.put("_size", Long.valueOf(new File(path).length()));
            values.put("date_added", Long.valueOf(System.currentTimeMillis()));
            values.put("mime_type", "image/*");
            values.put("_data", path);//欲插入文件的绝对路径
            url = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        } else if (type == 1) {
            values.put("title", new File(path).getName());
            values.put("_size", Long.valueOf(new File(path).length()));
            values.put("date_added", Long.valueOf(System.currentTimeMillis()));
            values.put("mime_type", "video/*");
            values.put("_data", path);
            url = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        }
        if (context != null) {
            Uri uri = null;
            // If insert throws, the error is only logged and uri stays null, and the broadcast
            // below still goes out carrying that null URI.
            try {
                uri = context.getContentResolver().insert(url, values);//插入
                Log.i("loadImage", "insert file: " + path);
            } catch (Exception e) {
                e.printStackTrace();
                Log.i("loadImage", "error: " + path);
            }
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));//通知android图库更新
        }
    }

    /**
     * Sets each folder's count to the size of its bucket's list. It expects every folder's bucket
     * name to have a list in the map, as both loaders ensure, and does nothing while either
     * collection is null, e.g. after clearCache.
     */
    public static void updateFolderCounts() {
        if (mediaItemsByBucket != null && mediaFolders != null) {
            for (int i = 0; i < mediaFolders.size(); i++) {
                VaultImage folder = mediaFolders.get(i);
                List<VaultFileInfo> bucketItems = mediaItemsByBucket.get(folder.getBucketName());
                folder.setCount(bucketItems.size());
            }
        }
    }
}
