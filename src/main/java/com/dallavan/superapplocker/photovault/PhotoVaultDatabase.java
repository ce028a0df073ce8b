/*
 * Keeps the records of hidden media in a SQLite file stored under VaultFileUtils.hiddenDbDir: one
 * table of hidden files and one of folders, tied only by a shared folderId value. Callers get the
 * shared helper from getInstance, add rows with insertFile and insertFolder, and read them back
 * through queryFiles and queryFolders, which turn cursor rows into VaultFileInfo and VaultVideo
 * objects. Reading files also prunes: each row whose hidden file no longer exists on disk is
 * deleted and its folder's fileSum lowered, so a file read can write. Each public method opens its
 * own transaction, and the ones called from inside queryFiles nest in the caller's.
 */
package com.dallavan.superapplocker.photovault;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.dallavan.superapplocker.photovault.model.VaultFileInfo;
import com.dallavan.superapplocker.photovault.model.VaultVideo;
import com.dallavan.superapplocker.util.DebugLog;
import com.dallavan.superapplocker.util.VaultFileUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class PhotoVaultDatabase extends SQLiteOpenHelper {

    public static final int STATE_IDLE = 0;
    public static final int STATE_ACTIVE = 1;
    public static final int STATE_DONE = 2;

    private static final boolean DEBUG = false;

    private static final String DATABASE_NAME = "GalleryVault";
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_FILES = "HiddenFiles";
    private static final String COL_ID = "id";
    private static final String COL_FOLDER_ID = "folderId";
    private static final String COL_ORIGIN_FILE_NAME = "originFileName";
    private static final String COL_MD5_FILE_NAME = "md5FileName";
    private static final String COL_ORIGIN_PATH_NAME = "originPathName";
    private static final String COL_HIDDEN_PATH_NAME = "hiddenPathName";
    /**
     * Names the rootPath column; it is used in the CREATE statement, in insertFile and in
     * fileFromCursor, so all three must agree.
     */
    private String rootPathColumn = "rootPath";
    private static final String COL_CREATE_DAY = "createDay";
    private static final String COL_FILE_TYPE = "fileType";

    private static final String TABLE_FOLDERS = "HiddenFolders";
    private static final String COL_FILE_SUM = "fileSum";
    private static final String COL_HIDDEN_FOLDER = "hiddenFolder";
    private static final String COL_SIZE_FILE = "sizeFile";

    private static final String TAG = "DatabaseHelper";

    /**
     * Shared helper handed out by getInstance. The query methods set it to null after closing the
     * helper when opening the database throws, so the next getInstance call builds a new one.
     */
    private static PhotoVaultDatabase instance;
    private WeakReference<Context> appContext;

    public static synchronized PhotoVaultDatabase getInstance(Context context) {
        // The database file lives in this directory, and SQLite cannot create a file in a missing
        // directory, so the directory is made before the helper first opens the database.
        File folder = new File(VaultFileUtils.hiddenDbDir);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        DebugLog.d("OnCreateeeeee 11 " + instance);
        if (instance == null) {
            DebugLog.d("_instance == null");
            // The application context is kept rather than the caller's, so the long-lived
            // singleton holds no Activity.
            instance = new PhotoVaultDatabase(context.getApplicationContext());
        }
        return instance;
    }

    public PhotoVaultDatabase(Context context) {
        // An absolute path is passed as the database name, so the file is placed in hiddenDbDir
        // instead of the app's default database directory.
        super(context, VaultFileUtils.hiddenDbDir + File.separator + DATABASE_NAME, null, DATABASE_VERSION);
        appContext = new WeakReference<>(context);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        DebugLog.d("OnCreateeeeee onOpen ");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs once, when the database file is first created; both tables must exist before any
        // other method here runs a query.
        createFilesTable(db);
        createFoldersTable(db);
        DebugLog.d("OnCreat onOpen ");
    }

    public void createFilesTable(SQLiteDatabase db) {

        // id is INTEGER PRIMARY KEY, so SQLite assigns it on insert, since insertFile leaves it
        // out. The LONG columns get numeric affinity under SQLite's type rules and hold the size
        // and millisecond timestamps as integers.
        String createTable = "CREATE TABLE " + TABLE_FILES + "("
                + COL_ID + " INTEGER PRIMARY KEY,"
                + COL_FOLDER_ID + " INTEGER,"
                + COL_FILE_TYPE + " INTEGER,"
                + COL_ORIGIN_FILE_NAME + " TEXT,"
                + COL_MD5_FILE_NAME + " TEXT,"
                + rootPathColumn + " TEXT,"
                + COL_ORIGIN_PATH_NAME + " TEXT,"
                + COL_HIDDEN_PATH_NAME + " TEXT,"
                + COL_SIZE_FILE + " LONG,"
                + COL_CREATE_DAY + " LONG"
                + ")";
        // A failure here is only printed, so onCreate carries on and the folders table is still
        // created.
        try {
            db.execSQL(createTable);

            DebugLog.d("OnCreateeeeee createHiddenFilesTable");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void createFoldersTable(SQLiteDatabase db) {
        try {
            DebugLog.d("OnCreateeeeee createHiddenFolderTable ");
            // folderId is the primary key and is assigned by SQLite; HiddenFiles rows point at it
            // through their own folderId column with no foreign-key constraint, so deleting a
            // folder row leaves its file rows in place.
            String createTable = "CREATE TABLE " + TABLE_FOLDERS + "("
                    + COL_FOLDER_ID + " INTEGER PRIMARY KEY,"
                    + COL_HIDDEN_FOLDER + " TEXT,"
                    + COL_FILE_SUM + " INTEGER,"
                    + COL_CREATE_DAY + " LONG" +
                    ")";
            db.execSQL(createTable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drops both tables, and every stored record with them, when the stored version differs
        // from DATABASE_VERSION.
        if (oldVersion != newVersion) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_FILES);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_FOLDERS);
        }
    }

    /**
     * folderId comes from getFolderId, originFileName from getOriginName, md5FileName from
     * getHiddenName, originPathName from getOriginPath, hiddenPathName from getHiddenPath and
     * rootPath from getRootPath. fileFromCursor mirrors this mapping, and both must change
     * together. createDay is always the insert time in milliseconds.
     */
    public boolean insertFile(VaultFileInfo fileInfo) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            DebugLog.d("IDFOLDERRRRR add  " + fileInfo.getFolderId());
            DebugLog.d("IDFOLDERRRRR getRootPath =  " + fileInfo.getRootPath());
            ContentValues contentValues = new ContentValues();
            contentValues.put(COL_FOLDER_ID, fileInfo.getFolderId());
            contentValues.put(COL_ORIGIN_FILE_NAME, fileInfo.getOriginName());
            contentValues.put(COL_MD5_FILE_NAME, fileInfo.getHiddenName());
            contentValues.put(COL_ORIGIN_PATH_NAME, fileInfo.getOriginPath());
            contentValues.put(COL_HIDDEN_PATH_NAME, fileInfo.getHiddenPath());
            contentValues.put(rootPathColumn, fileInfo.getRootPath());
            contentValues.put(COL_SIZE_FILE, fileInfo.getFileSize());
            contentValues.put(COL_CREATE_DAY, System.currentTimeMillis());
            contentValues.put(COL_FILE_TYPE, fileInfo.getMediaType());
            // insert reports failure by returning -1 rather than throwing, and that value is not
            // read, so true means only that no exception was raised.
            db.insert(TABLE_FILES, null, contentValues);
            db.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Error while trying to add call to database");
            return false;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * folderId is not written, so SQLite assigns a new key and this method does not set it on
     * folderInfo; reload through queryFolders to learn it.
     */
    public boolean insertFolder(VaultVideo folderInfo) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put(COL_HIDDEN_FOLDER, folderInfo.getHiddenFolder());
            contentValues.put(COL_FILE_SUM, folderInfo.getFileSum());
            contentValues.put(COL_CREATE_DAY, System.currentTimeMillis());
            db.insert(TABLE_FOLDERS, null, contentValues);
            db.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Error while trying to add call to database");
            return false;
        } finally {
            db.endTransaction();
        }
    }

    private VaultVideo folderFromCursor(Cursor cursor) {
        // Reads only folderId, hiddenFolder and fileSum; the folder's createDay stays in the table
        // and is not copied to the object.
        if (cursor == null) return null;
        VaultVideo folderInfo = new VaultVideo();
        folderInfo.setFolderId(cursor.getInt(cursor.getColumnIndex(COL_FOLDER_ID)));
        folderInfo.setHiddenFolder(cursor.getString(cursor.getColumnIndex(COL_HIDDEN_FOLDER)));
        folderInfo.setFileSum(cursor.getInt(cursor.getColumnIndex(COL_FILE_SUM)));
        return folderInfo;
    }

    /**
     * The row id goes into setId, and updateFile and deleteFile read it back from getId as the
     * key. An object not loaded through this method has no valid key.
     */
    private VaultFileInfo fileFromCursor(Cursor cursor) {
        if (cursor == null) return null;
        VaultFileInfo fileInfo = new VaultFileInfo();
        fileInfo.setId(cursor.getInt(cursor.getColumnIndex(COL_ID)));
        fileInfo.setFolderId(cursor.getInt(cursor.getColumnIndex(COL_FOLDER_ID)));
        fileInfo.setRootPath(cursor.getString(cursor.getColumnIndex(rootPathColumn)));
        fileInfo.setHiddenPath(cursor.getString(cursor.getColumnIndex(COL_HIDDEN_PATH_NAME)));
        fileInfo.setFileSize(cursor.getLong(cursor.getColumnIndex(COL_SIZE_FILE)));
        fileInfo.setHiddenName(cursor.getString(cursor.getColumnIndex(COL_MD5_FILE_NAME)));
        fileInfo.setOriginName(cursor.getString(cursor.getColumnIndex(COL_ORIGIN_FILE_NAME)));
        fileInfo.setOriginPath(cursor.getString(cursor.getColumnIndex(COL_ORIGIN_PATH_NAME)));
        fileInfo.setDateAdded(cursor.getLong(cursor.getColumnIndex(COL_CREATE_DAY)));
        fileInfo.setMediaType(cursor.getInt(cursor.getColumnIndex(COL_FILE_TYPE)));
        return fileInfo;
    }

    /**
     * Returns files matching an optional WHERE clause (null selects all), newest first by
     * createDay: rows stamped 2000 and 1000 come back in that order. Only rows whose hidden file
     * exists are returned; the rest are deleted as they are met.
     */
    public List<VaultFileInfo> queryFiles(String selection, String[] selectionArgs) {
        List<VaultFileInfo> list = new ArrayList<>();
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            db.beginTransaction();
            Cursor cursor = null;
            try {
                cursor = db.query(TABLE_FILES, null, selection, selectionArgs, null, null, COL_CREATE_DAY + " DESC");
                DebugLog.d("IDFOLDERRRRR  FILESSSS222 " + cursor.moveToFirst());
                if (cursor.moveToFirst()) {
                    do {
                        VaultFileInfo fileInfo = fileFromCursor(cursor);
                        // A null hidden path makes this File constructor throw. That aborts the
                        // whole loop and rolls back every delete already made.
                        File file = new File(fileInfo.getHiddenPath());
                        DebugLog.d("UPDATERENAME GET  " + file.exists() + " " + fileInfo.getHiddenPath());

                        if (file.exists()) {
                            list.add(fileInfo);
                            DebugLog.d("LISTFILE " + fileInfo.getFolderId() + " " + fileInfo.getHiddenName());
                        } else {
                            // The hidden file is gone from disk: drop its row and decrement the folder's count
                            DebugLog.d("DELETE " + fileInfo.getHiddenPath());
                            db.delete(TABLE_FILES, COL_ID + " = ?", new String[]{String.valueOf(fileInfo.getId())});

                            // The count is corrected only while VaultFileUtils.folders is
                            // non-null, and only when the folder row still exists.
                            if (VaultFileUtils.folders != null) {
                                // queryFolder and updateFolder begin their own transactions, which
                                // nest inside the one opened above and commit only with it.
                                VaultVideo folder = queryFolder(String.valueOf(fileInfo.getFolderId()));
                                if (folder != null) {
                                    // Worked case: a folder with fileSum 5 and one missing file is
                                    // written back with 4; two missing files in one pass lower it
                                    // to 3, since each step rereads the row just updated.
                                    folder.setFileSum(folder.getFileSum() - 1);
                                    updateFolder(folder);
                                    DebugLog.d("UPDATERENAME delete " + folder.getHiddenFolder() + " " + folder.getFolderId());
                                }
                            }
                        }
                    } while (cursor.moveToNext());
                    // Marking success only after the loop commits all the pruning deletes and
                    // count changes together. An empty result leaves the transaction unmarked,
                    // which rolls back nothing since nothing was written.
                    db.setTransactionSuccessful();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "Error while trying to get all calls from database");
            } finally {
                if (cursor != null) cursor.close();
                db.endTransaction();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Reached when opening the database fails: the helper is closed and the singleton
            // cleared so the next getInstance reopens it from scratch, and the caller gets an
            // empty list.
            PhotoVaultDatabase.super.close();
            instance = null;
        }
        DebugLog.d("M555555555555 finish " + list.size());
        return list;
    }

    /**
     * Unlike queryFiles, keeps every row without checking the disk and applies no ORDER BY, so row
     * order is whatever SQLite returns.
     */
    public List<VaultVideo> queryFolders(String selection, String[] selectionArgs) {
        List<VaultVideo> list = new ArrayList<>();
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            db.beginTransaction();
            DebugLog.d("FOLDERRRRRRRR áaaas11 ");
            Cursor cursor = null;
            try {
                cursor = db.query(TABLE_FOLDERS, null, selection, selectionArgs, null, null, null);
                if (cursor.moveToFirst()) {
                    do {
                        VaultVideo folderInfo = folderFromCursor(cursor);
                        list.add(folderInfo);
                        DebugLog.d("FOLDERRRRRRRR áaaas22 " + folderInfo.getHiddenFolder());
                    } while (cursor.moveToNext());
                    db.setTransactionSuccessful();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "Error while trying to get all calls from database");
            } finally {
                if (cursor != null) cursor.close();
                db.endTransaction();
            }
        } catch (Exception e) {
            e.printStackTrace();
            PhotoVaultDatabase.super.close();
            instance = null;
        }
        return list;
    }

    /**
     * folderId is the primary key, so at most one row matches. Returns null when none does, or
     * when the query or the database open fails.
     */
    public VaultVideo queryFolder(String folderId) {
        VaultVideo folderInfo = null;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            db.beginTransaction();
            String selectionId = COL_FOLDER_ID + " = ?";
            String[] selectionArgsId = new String[]{folderId};
            DebugLog.d("FOLDERRRRRRRR áaaas11 ");
            Cursor cursor = null;
            try {
                cursor = db.query(TABLE_FOLDERS, null, selectionId, selectionArgsId, null, null, null);
                if (cursor.moveToFirst()) {
                    folderInfo = folderFromCursor(cursor);
                    db.setTransactionSuccessful();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "Error while trying to get all calls from database");
            } finally {
                if (cursor != null) cursor.close();
                db.endTransaction();
            }
        } catch (Exception e) {
            e.printStackTrace();
            PhotoVaultDatabase.super.close();
            instance = null;
        }
        return folderInfo;
    }

    // Get All Folders
    public List<VaultVideo> getAllFolders() {
        return queryFolders(null, null);
    }

    // Get All Files
    public List<VaultFileInfo> getAllFiles() {
        return queryFiles(null, null);
    }

    /**
     * Goes through queryFiles, so it also deletes the rows of this folder whose hidden files are
     * gone.
     */
    public List<VaultFileInfo> getFilesByFolderId(int folderId) {
        String selection = COL_FOLDER_ID + "=?";
        String[] selectionArgs = new String[]{String.valueOf(folderId)};
        return queryFiles(selection, selectionArgs);
    }

    /**
     * Writes hiddenFolder and fileSum to the row keyed by getFolderId; createDay is kept. Returns
     * the number of rows changed, 0 when no row has that id, or -1 when an exception was caught.
     */
    public int updateFolder(VaultVideo folderInfo) {
        int result = -1;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.beginTransaction();
            try {
                ContentValues contentValues = new ContentValues();
                contentValues.put(COL_HIDDEN_FOLDER, folderInfo.getHiddenFolder());
                contentValues.put(COL_FILE_SUM, folderInfo.getFileSum());
                result = db.update(TABLE_FOLDERS, contentValues, COL_FOLDER_ID + "=?", new String[]{String.valueOf(folderInfo.getFolderId())});
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Changes only the origin name, origin path and hidden path of the row keyed by getId; folder,
     * size, type, root path and createDay keep their stored values. Returns rows changed, 0 for an
     * unknown id, -1 on a caught exception.
     */
    public int updateFile(VaultFileInfo fileInfo) {
        int result = -1;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.beginTransaction();
            try {
                ContentValues contentValues = new ContentValues();
                contentValues.put(COL_ORIGIN_FILE_NAME, fileInfo.getOriginName());
                contentValues.put(COL_ORIGIN_PATH_NAME, fileInfo.getOriginPath());
                contentValues.put(COL_HIDDEN_PATH_NAME, fileInfo.getHiddenPath());
                result = db.update(TABLE_FILES, contentValues, COL_ID + "=?", new String[]{String.valueOf(fileInfo.getId())});
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Removes only database rows: rows already pruned by getFilesByFolderId are skipped, and each
     * remaining row is deleted in its own transaction, so a failure part way leaves earlier
     * deletes in place. The folder row, its fileSum and the files on disk are not touched.
     */
    public void deleteFilesOfFolder(VaultVideo folder) {
        List<VaultFileInfo> list = getFilesByFolderId(folder.getFolderId());
        if (list != null) {
            for (VaultFileInfo fileInfo : list) {
                deleteFile(fileInfo);
            }
        }
    }

    /**
     * Deletes only the row; the hidden file on disk and the folder's fileSum are left as they are.
     * Returns 1 when the row existed, 0 when the id matched nothing, -1 on a caught exception.
     */
    public int deleteFile(VaultFileInfo fileInfo) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        int result = -1;

        try {
            result = db.delete(TABLE_FILES, COL_ID + "=?", new String[]{String.valueOf(fileInfo.getId())});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "Error while trying to update call from database");
        } finally {
            db.endTransaction();
        }
        return result;
    }

    /**
     * Only the folder row is removed; file rows carrying this folderId stay unless
     * deleteFilesOfFolder runs for the same folder.
     */
    public int deleteFolder(VaultVideo folderInfo) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        int result = -1;

        try {
            result = db.delete(TABLE_FOLDERS, COL_FOLDER_ID + "=?", new String[]{String.valueOf(folderInfo.getFolderId())});
            db.setTransactionSuccessful();
            DebugLog.d("DELETE RESULT " + result + " " + folderInfo.getHiddenFolder() + " ");
        } catch (Exception e) {
            Log.e(TAG, "Error while trying to update call from database");
        } finally {
            db.endTransaction();
        }
        DebugLog.d("CHECKFOLDERRR DELTE " + result + " " + folderInfo.getFolderId());
        return result;
    }
}
