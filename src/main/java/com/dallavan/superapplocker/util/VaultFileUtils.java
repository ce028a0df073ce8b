package com.dallavan.superapplocker.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.support.v4.app.FragmentManager;
import android.support.v4.provider.DocumentFile;

import applock.cleaner.application.lock.R;

import com.dallavan.superapplocker.photovault.PhotoVaultDatabase;
import com.dallavan.superapplocker.photovault.PhotoVaultPrefs;
import com.dallavan.superapplocker.photovault.folders.HiddenFilesFragment;
import com.dallavan.superapplocker.photovault.model.VaultFileInfo;
import com.dallavan.superapplocker.photovault.model.VaultVideo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shared state of the photo vault (the open folder's files, the folders and their files, the
 * viewer's pages and the files waiting to be hidden) and the file work behind it. A hidden file
 * lives at hiddenStorageDir/<folder name>/<title>.
 */
public class VaultFileUtils {
    public static List<VaultFileInfo> hiddenFiles = new ArrayList<>();
    public static List<VaultVideo> folders;
    public static Map<Integer, List<VaultFileInfo>> filesByFolder = new HashMap<>();
    public static List<VaultFileInfo> rootFiles;
    public static List<VaultFileInfo> pendingFiles;

    private static final String ROOT = Environment.getExternalStorageDirectory().getAbsolutePath();
    // The dot directory keeps the gallery from scanning the hidden files and the database.
    public static String hiddenDbDir = ROOT + "/.GalleryVault";
    public static String hiddenStorageDir = ROOT + "/.GalleryVault/.hidden";
    public static String unhideDir = ROOT + "/GalleryVault/Unhide";
    public static String exportDir = ROOT + "/GalleryVault/Export";

    private static final String DEFAULT_FOLDER = "Default";

    public static String formatFileSize(long size) {
        return SizeFormatter.formatSize(size);
    }

    public static String getPathFromUri(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String path = null;
        Cursor cursor = context.getContentResolver().query(uri, new String[]{"_data"}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(0);
            }
            cursor.close();
        }
        return path;
    }

    public static void clearAll() {
        hiddenFiles = new ArrayList<>();
        folders = null;
        filesByFolder = new HashMap<>();
        rootFiles = null;
        pendingFiles = null;
    }

    /**
     * True for the root of a removable volume picked in the document tree picker, e.g.
     * content://com.android.externalstorage.documents/tree/1234-5678%3A.
     */
    public static boolean isSdCardRootUri(Uri uri) {
        if (!"com.android.externalstorage.documents".equals(uri.getAuthority())) {
            return false;
        }
        String id = DocumentsContract.getTreeDocumentId(uri);
        return id.indexOf(':') == id.length() - 1 && !id.equals("primary:");
    }

    /**
     * Moves VaultFileUtils.pendingFiles into the folder at folderPosition: each file gets a new
     * name under hiddenStorageDir/<folder>, leaves the media store and gets its database row; the
     * folder count rises. Mode 0 is a folder the user just picked, mode 1 the stored one. The
     * folder's files are shown afterwards.
     */
    public static void hideFiles(final Context context, final FragmentManager fm, final int mode,
                                 final int folderPosition, final PhotoVaultDatabase db) {
        new AsyncTask<Void, Void, Void>() {
            ProgressDialog progressDialog = new ProgressDialog(context);

            @Override
            protected void onPreExecute() {
                progressDialog.setMessage(context.getString(R.string.please_wait));
                progressDialog.show();
            }

            @Override
            protected Void doInBackground(Void... voids) {
                VaultVideo folder = folders.get(folderPosition);
                File dir = new File(hiddenStorageDir + "/" + folder.getName());
                dir.mkdirs();
                String treeUri = PhotoVaultPrefs.getPrefs(context).getString("key_root_path", null);
                for (VaultFileInfo file : pendingFiles) {
                    String origin = file.getOriginPath();
                    String title = md5(origin + System.currentTimeMillis());
                    String hidden = dir.getAbsolutePath() + "/" + title;
                    if (isOutsideStorage(origin) && treeUri != null) {
                        DocumentFile document = findDocument(context, treeUri, origin, false);
                        if (document == null || !copyFileContent(origin, hidden) || !document.delete()) {
                            new File(hidden).delete();
                            continue;
                        }
                        file.setRootPath(treeUri);
                    } else if (!moveFile(origin, hidden)) {
                        continue;
                    }
                    MediaScanner.deleteFromMediaStore(context, origin);
                    file.setHiddenName(title);
                    file.setHiddenPath(hidden);
                    file.setFolderId(folder.getFolderId());
                    db.insertFile(file);
                    folder.setFileSum(folder.getFileSum() + 1);
                }
                db.updateFolder(folder);
                loadFolders(context, db);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                progressDialog.dismiss();
                ToastUtil.showSuccessToast(context, context.getString(R.string.done));
                if (mode == 0) {
                    PhotoVaultPrefs.getPrefs(context).edit().putInt("key_hidden_folder_position", folderPosition).apply();
                }
                // The pick screens go and the folder's files show on top of the folder list.
                if (!fm.isStateSaved()) {
                    fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    AppUtils.addFragment(fm, HiddenFilesFragment.newInstance());
                }
            }
        }.execute();
    }

    public static void refreshRootFiles() {
        List<VaultFileInfo> images = new ArrayList<>();
        for (VaultFileInfo file : hiddenFiles) {
            if (file.getMediaType() == 0) {
                images.add(file);
            }
        }
        rootFiles = images;
    }

    public static void unhideFile(String folderName, String hiddenPath, String destPath) {
        new File(destPath).getParentFile().mkdirs();
        moveFile(hiddenPath, destPath);
    }

    public static String getFileExtension(String path) {
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    public static boolean moveFile(String src, String dst) {
        File srcFile = new File(src);
        if (srcFile.renameTo(new File(dst))) {
            return true;
        }
        return copyFileContent(src, dst) && srcFile.delete();
    }

    /**
     * True for a path that is not on the primary external storage, such as an SD card.
     */
    public static boolean isOutsideStorage(String path) {
        return !path.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath());
    }

    /**
     * Writes srcPath to destPath on the volume of the granted tree, creating its folders there,
     * then deletes srcPath. False when the copy fails; srcPath is then kept.
     */
    public static boolean copyThenDelete(Context context, String treeUri, String srcPath, String destPath) {
        DocumentFile target = findDocument(context, treeUri, destPath, true);
        if (target == null) {
            return false;
        }
        try {
            InputStream in = new FileInputStream(srcPath);
            OutputStream out = context.getContentResolver().openOutputStream(target.getUri());
            copy(in, out);
            new File(srcPath).delete();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The document for an absolute path on the tree's volume, e.g. /storage/1234-5678/DCIM/a.jpg
     * under tree 1234-5678:. With create, missing folders and the file are made.
     */
    private static DocumentFile findDocument(Context context, String treeUri, String path, boolean create) {
        DocumentFile document = DocumentFile.fromTreeUri(context, Uri.parse(treeUri));
        String volume = DocumentsContract.getTreeDocumentId(Uri.parse(treeUri)).split(":")[0];
        int start = path.indexOf("/" + volume + "/");
        if (document == null || start < 0) {
            return null;
        }
        String[] names = path.substring(start + volume.length() + 2).split("/");
        for (int i = 0; i < names.length && document != null; i++) {
            DocumentFile next = document.findFile(names[i]);
            if (next == null && create) {
                next = i < names.length - 1 ? document.createDirectory(names[i])
                        : document.createFile("application/octet-stream", names[i]);
            }
            document = next;
        }
        return document;
    }

    public static boolean copyFileContent(String src, String dst) {
        try {
            copy(new FileInputStream(src), new FileOutputStream(dst));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private static void copy(InputStream in, OutputStream out) throws Exception {
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    public static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    /**
     * False if a folder already has this name (ignoring case and surrounding spaces, as the
     * storage does for the folder directories).
     */
    public static boolean isNewFolderName(String trimmedName) {
        if (folders != null) {
            for (VaultVideo folder : folders) {
                if (folder.getName().trim().equalsIgnoreCase(trimmedName)) {
                    return false;
                }
            }
        }
        return true;
    }

    public static void unhideFileTo(String oldDir, String newDir) {
        new File(oldDir).renameTo(new File(newDir));
    }

    /**
     * Loads the folders, and the files of each keyed by folder id. The vault always keeps a
     * folder: one is made when there is none. Runs off the main thread.
     */
    public static void loadFolders(Context context, PhotoVaultDatabase db) {
        List<VaultVideo> list = db.getAllFolders();
        if (list.size() == 0) {
            db.insertFolder(new VaultVideo(DEFAULT_FOLDER, 0));
            list = db.getAllFolders();
        }
        // Set before the file queries, whose cleanup of missing files only runs once folders is set.
        folders = list;
        Map<Integer, List<VaultFileInfo>> map = new HashMap<>();
        for (VaultVideo folder : list) {
            map.put(folder.getFolderId(), db.getFilesByFolderId(folder.getFolderId()));
        }
        filesByFolder = map;
    }

    /**
     * sortBy 0 date added, 1 name, 2 size; direction 0 descending, 1 ascending.
     */
    public static void sortFiles(List<VaultFileInfo> files, final int sortBy, final int direction) {
        Collections.sort(files, (a, b) -> {
            int result;
            if (sortBy == 1) {
                result = a.getOriginName().compareToIgnoreCase(b.getOriginName());
            } else if (sortBy == 2) {
                result = Long.compare(a.getFileSize(), b.getFileSize());
            } else {
                result = Long.compare(a.getDateAdded(), b.getDateAdded());
            }
            return direction == 0 ? -result : result;
        });
    }

    /**
     * False if a file of the open folder already has this display name (without extension).
     */
    public static boolean isNewHiddenPath(String name) {
        for (VaultFileInfo file : hiddenFiles) {
            String fileName = file.getOriginName();
            int dot = fileName.lastIndexOf('.');
            if ((dot < 0 ? fileName : fileName.substring(0, dot)).equals(name)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Hidden path of the folder's newest file, read from the database, or null for an empty folder.
     */
    public static String getFolderCoverPath(Context context, int folderId) {
        List<VaultFileInfo> files = PhotoVaultDatabase.getInstance(context).getFilesByFolderId(folderId);
        return files.size() > 0 ? files.get(0).getHiddenPath() : null;
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder builder = new StringBuilder();
            for (byte b : digest) {
                builder.append(String.format("%02x", b & 0xff));
            }
            return builder.toString();
        } catch (Exception e) {
            return String.valueOf(text.hashCode());
        }
    }
}
