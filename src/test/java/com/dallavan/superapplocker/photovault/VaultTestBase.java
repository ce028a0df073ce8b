/*
 * Shared set-up for vault tests: before each test it points VaultFileUtils' static directories
 * under Robolectric's external storage root, clears the database singleton and static caches,
 * makes AsyncTask work run synchronously and registers FakeMedia as the MediaStore provider. Tests
 * then create device media with photo or media, which write a file and a FakeMedia row, or hidden
 * files with hiddenFolder, which write files under the hidden directory and insert folder and file
 * rows. Screen helpers (openVault, find, row, pick, ok, toast) drive PhotoVaultActivity, and each
 * ends by running the main looper so posted work and onPostExecute calls finish before assertions.
 * controller is only set by openVault, so top, find, click, menu and row need it called first.
 */
package com.dallavan.superapplocker.photovault;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import applock.cleaner.application.lock.R;

import com.dallavan.superapplocker.adapter2.HiddenFileAdapter;
import com.dallavan.superapplocker.photovault.model.VaultFileInfo;
import com.dallavan.superapplocker.photovault.model.VaultVideo;
import com.dallavan.superapplocker.util.MediaScanner;
import com.dallavan.superapplocker.util.VaultFileUtils;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Shared set-up of the vault tests: storage, a MediaStore that the test feeds, and screen helpers. */
public abstract class VaultTestBase {
    protected Application app;
    protected String root;
    /**
     * The provider instance itself; tests read and append to its rows list directly.
     */
    protected FakeMedia media;
    protected ActivityController<PhotoVaultActivity> controller;

    @Before
    public void setUpVault() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        root = Environment.getExternalStorageDirectory().getAbsolutePath();
        VaultFileUtils.hiddenDbDir = root + "/.vault";
        VaultFileUtils.hiddenStorageDir = root + "/.vault/.hidden";
        VaultFileUtils.unhideDir = root + "/Vault/Unhide";
        VaultFileUtils.exportDir = root + "/Vault/Export";
        // Clearing the singleton makes the next db() open the database for this test's application
        // instead of one left from an earlier test.
        ReflectionHelpers.setStaticField(PhotoVaultDatabase.class, "instance", null);
        // Static lists, selection mode and scan cache outlive a test otherwise, so every test
        // starts them empty.
        VaultFileUtils.clearAll();
        MediaScanner.clearCache();
        HiddenFileAdapter.selectionMode = false;
        // AsyncTask work runs at once; its onPostExecute then waits for the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        media = Robolectric.setupContentProvider(FakeMedia.class, "media");
    }

    protected PhotoVaultDatabase db() {
        return PhotoVaultDatabase.getInstance(app);
    }

    /** Starts the vault and passes its lock screen. */
    protected PhotoVaultActivity openVault() {
        // setup() drives the activity through create, start and resume; idle then lets posted
        // fragment work run before the back stack is popped.
        controller = Robolectric.buildActivity(PhotoVaultActivity.class).setup();
        idle();
        controller.get().getSupportFragmentManager().popBackStackImmediate();
        idle();
        return controller.get();
    }

    protected Fragment top() {
        return controller.get().getSupportFragmentManager().findFragmentById(R.id.vault_content_view);
    }

    protected static void idle() {
        // Runs main looper tasks due within the next 300 ms of its clock; work posted with a
        // longer delay stays pending.
        shadowOf(Looper.getMainLooper()).idleFor(300, TimeUnit.MILLISECONDS);
    }

    protected View find(int id) {
        // The fragment's own view: PhotoViewFragment overrides getView().
        View view = ((View) ReflectionHelpers.getField(top(), "mView")).findViewById(id);
        assertNotNull(view);
        return view;
    }

    protected void click(int id) {
        find(id).performClick();
        idle();
    }

    protected void menu(int toolbarId, int itemId) {
        ((Toolbar) find(toolbarId)).getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    /** The row at position of the list, laid out. */
    protected View row(int listId, int position) {
        // RecyclerView binds no view holders until measured and laid out; at 480x4000 px only rows
        // within that height get holders, and others return null from
        // findViewHolderForAdapterPosition.
        RecyclerView list = (RecyclerView) find(listId);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    protected static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Taps item index of the latest list dialog. */
    protected static void pick(int index) {
        Dialog dialog = dialog();
        // Works for support and framework AlertDialogs only; any other dialog type fails the cast.
        AdapterView<?> list = dialog instanceof android.support.v7.app.AlertDialog
                ? ((android.support.v7.app.AlertDialog) dialog).getListView()
                : ((android.app.AlertDialog) dialog).getListView();
        // Fires the list's item click with no view and id 0, enough for listeners keyed on the
        // position.
        list.performItemClick(null, index, 0);
        idle();
    }

    protected static void ok() {
        Dialog dialog = dialog();
        View button = dialog instanceof android.support.v7.app.AlertDialog
                ? ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE)
                : ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
        button.performClick();
        idle();
    }

    protected static String toast() {
        // Reads the text_message view of the latest toast, so it only works for toasts built with
        // that custom layout.
        return text(ShadowToast.getLatestToast().getView(), R.id.text_message);
    }

    protected String string(int id) {
        return app.getString(id);
    }

    /** A device photo in bucket, known to the MediaStore. */
    protected File photo(String bucket, String name, long modifiedSeconds) throws IOException {
        return media(bucket, name, modifiedSeconds, "images");
    }

    protected File media(String bucket, String name, long modifiedSeconds, String table) throws IOException {
        // The file holds its own name's bytes, so "a.jpg" is 5 bytes and _size is 5.
        File file = new File(root + "/DCIM/" + bucket + "/" + name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(name.getBytes());
        }
        ContentValues row = new ContentValues();
        // The table column records which of images, video or files the row belongs to; FakeMedia
        // matches it against the URI.
        row.put("table", table);
        row.put("_data", file.getAbsolutePath());
        row.put("bucket_display_name", bucket);
        row.put("_size", file.length());
        // Seconds, as MediaStore's date_modified uses; FakeMedia sorts by it, newest first.
        row.put("date_modified", modifiedSeconds);
        media.rows.add(row);
        return file;
    }

    /** A folder row with hidden files made directly in the vault (name, original path pairs). */
    protected VaultVideo hiddenFolder(String name, String... originals) throws IOException {
        // The folder is made with a count equal to the number of files, and the newest row is
        // taken from the last entry of getAllFolders.
        db().insertFolder(new VaultVideo(name, originals.length));
        List<VaultVideo> folders = db().getAllFolders();
        VaultVideo folder = folders.get(folders.size() - 1);
        for (int i = 0; i < originals.length; i++) {
            // Hidden names run h0, h1, ...; file i holds 10*(i+1) zero bytes, so sizes are 10, 20,
            // 30 and the stored size is read from disk.
            File hidden = new File(VaultFileUtils.hiddenStorageDir + "/" + name + "/h" + i);
            hidden.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(hidden)) {
                out.write(new byte[10 * (i + 1)]);
            }
            VaultFileInfo info = new VaultFileInfo();
            info.setFolderId(folder.getFolderId());
            info.setOriginName(new File(originals[i]).getName());
            info.setOriginPath(originals[i]);
            info.setHiddenName("h" + i);
            info.setHiddenPath(hidden.getAbsolutePath());
            info.setFileSize(hidden.length());
            // An original ending in .mp4 gets media type 1, anything else 0.
            info.setMediaType(originals[i].endsWith(".mp4") ? 1 : 0);
            db().insertFile(info);
        }
        return folder;
    }

    protected List<String> mediaPaths(String table) {
        List<String> paths = new ArrayList<>();
        for (ContentValues row : media.rows) {
            // Keeps the rows' insertion order, not the provider's date order.
            if (row.getAsString("table").equals(table)) paths.add(row.getAsString("_data"));
        }
        return paths;
    }

    /** MediaStore stand-in for the "media" authority: images, video and files over one row list. */
    public static class FakeMedia extends ContentProvider {
        public final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(projection);
            List<ContentValues> sorted = new ArrayList<>(rows);
            sorted.sort((a, b) -> Long.compare(b.getAsLong("date_modified"), a.getAsLong("date_modified")));
            for (ContentValues row : sorted) {
                if (!row.getAsString("table").equals(uri.getPathSegments().get(1))) continue;
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    // _id is the row's 1-based position in insertion order, not its position in
                    // the sorted result.
                    values[i] = projection[i].equals("_id") ? rows.indexOf(row) + 1 : row.get(projection[i]);
                }
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Inserted rows get date_modified 0, so they sort after any row with a positive time,
            // and the returned id equals the list size at insertion.
            values.put("table", uri.getPathSegments().get(1));
            values.put("date_modified", 0L);
            rows.add(values);
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            int before = rows.size();
            // The selection is ignored; every row whose _data equals the first argument is removed
            // and the removed count returned.
            rows.removeIf(row -> row.getAsString("_data").equals(args[0]));
            return before - rows.size();
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Updates change nothing and report no rows.
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }
}
