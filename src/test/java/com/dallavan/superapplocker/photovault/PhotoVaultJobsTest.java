/*
 * Drives the photo vault end to end through its real activity and fragments under Robolectric:
 * opening it from the main screen, the lock shown on entry and on return, adding, renaming,
 * deleting and unhiding folders, hiding picked pictures, sorting and editing a folder's files, the
 * photo viewer, and the SD card path that needs a granted document tree. Helpers from
 * VaultTestBase create hidden folders and media rows, open the vault and press dialog buttons.
 * Each test then checks the files on disk, the vault database through db(), the static lists in
 * VaultFileUtils and the media store rows. FakeCard answers for the external storage documents
 * authority and maps document ids onto a directory, so hides and unhides through a tree touch real
 * files. Its static root and full fields decide where those files live and whether writes fail.
 */
package com.dallavan.superapplocker.photovault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import applock.cleaner.application.lock.R;

import com.dallavan.superapplocker.MainActivity;
import com.dallavan.superapplocker.applock.preview.UnlockFragment;
import com.dallavan.superapplocker.photovault.folders.FolderListFragment;
import com.dallavan.superapplocker.photovault.folders.HiddenFilesFragment;
import com.dallavan.superapplocker.photovault.folders.HiddenFolderFragment;
import com.dallavan.superapplocker.photovault.folders.PhotoViewFragment;
import com.dallavan.superapplocker.photovault.folders.SdCardRequestFragment;
import com.dallavan.superapplocker.photovault.model.VaultFileInfo;
import com.dallavan.superapplocker.photovault.model.VaultVideo;
import com.dallavan.superapplocker.util.MediaScanner;
import com.dallavan.superapplocker.util.VaultFileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/** The photo vault's jobs, each through the real screens. */
@RunWith(RobolectricTestRunner.class)
public class PhotoVaultJobsTest extends VaultTestBase {

    @Test
    public void mainScreenButtonOpensTheVault() {
        // Created only: once shown, the home screen's endless animations keep the looper busy.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        // Only the recorded intent is checked, so the vault activity is never really started.
        main.findViewById(R.id.btn_photo_vault).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(PhotoVaultActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void vaultOpensLockedWithFoldersAsStored() throws Exception {
        // Layout choice 1 gives the folder list a staggered grid, as asserted below.
        PhotoVaultPrefs.getPrefs(app).edit().putInt("key_type_list", 1).apply();
        hiddenFolder("Trip", root + "/DCIM/a.jpg");
        controller = Robolectric.buildActivity(PhotoVaultActivity.class).setup();
        idle();
        // The vault opens under the lock screen; popping the back stack removes it, as an unlock
        // would, and shows the folders.
        assertTrue(top() instanceof UnlockFragment);
        controller.get().getSupportFragmentManager().popBackStackImmediate();
        idle();
        assertTrue(top() instanceof FolderListFragment);
        assertTrue(((RecyclerView) find(R.id.listFolder)).getLayoutManager() instanceof StaggeredGridLayoutManager);
        View row = row(R.id.listFolder, 0);
        assertEquals("Trip", text(row, R.id.tvNameFolder));
        assertEquals("1", text(row, R.id.tvSumFileInFolder));
        // The hidden copy is stored as h0 in a directory named after the folder, and the first
        // file is the folder's cover.
        assertTrue(VaultFileUtils.getFolderCoverPath(app, VaultFileUtils.folders.get(0).getFolderId()).endsWith("/Trip/h0"));

        // Back from Home: the lock is on top again.
        controller.pause().stop().restart().start().resume();
        idle();
        assertTrue(top() instanceof UnlockFragment);
        // Once left, the vault is no longer held.
        controller.pause().stop().destroy();
        // Destroying the activity clears the static instance.
        assertNull(PhotoVaultActivity.instance);
    }

    @Test
    public void foldersAreAddedRenamedDeletedAndUnhidden() throws Exception {
        VaultVideo trip = hiddenFolder("Trip", root + "/DCIM/a.jpg");
        openVault();
        // A new, empty vault would have made a default folder; here "Trip" is the only one.
        assertEquals(1, VaultFileUtils.folders.size());

        // A name of spaces only counts as empty, and "trip " clashes with "Trip", so names are
        // compared without case or trailing spaces.
        newFolder("  ");
        assertEquals(string(R.string.file_name_empty), toast());
        newFolder("Work");
        assertEquals(2, db().getAllFolders().size());
        newFolder("trip ");
        assertEquals(string(R.string.file_name_exist), toast());
        assertEquals(2, db().getAllFolders().size());

        // Rename Trip: its directory moves and the stored hidden path follows.
        row(R.id.listFolder, 0).findViewById(R.id.ivOptionFolder).performClick();
        // In the folder options dialog, index 0 renames, 1 deletes and 2 unhides, as used
        // throughout these tests.
        pick(0);
        ((EditText) dialog().findViewById(R.id.edtFolerName)).setText("Holiday");
        ok();
        // Renaming moves the directory, and the file's stored hidden path is rewritten to the new
        // folder name.
        assertTrue(new File(VaultFileUtils.hiddenStorageDir + "/Holiday/h0").exists());
        assertEquals(VaultFileUtils.hiddenStorageDir + "/Holiday/h0",
                db().getFilesByFolderId(trip.getFolderId()).get(0).getHiddenPath());

        // Unhide all of Holiday to the original paths.
        row(R.id.listFolder, 0).findViewById(R.id.ivOptionFolder).performClick();
        pick(2);
        ok();
        File back = new File(root + "/DCIM/a.jpg");
        assertTrue(back.exists());
        // The restored file is also added back to the images table of the media store.
        assertTrue(mediaPaths("images").contains(back.getAbsolutePath()));
        // The folder stays, with a file count of 0, while the file rows are removed.
        assertEquals(0, db().queryFolder("" + trip.getFolderId()).getFileSum());
        assertEquals(0, db().getAllFiles().size());

        // Delete Work (empty: at once), then Holiday is the last one and stays.
        row(R.id.listFolder, 1).findViewById(R.id.ivOptionFolder).performClick();
        pick(1);
        assertEquals(1, db().getAllFolders().size());
        row(R.id.listFolder, 0).findViewById(R.id.ivOptionFolder).performClick();
        pick(1);
        assertEquals(string(R.string.can_not_delete_folder), toast());
        assertEquals(1, db().getAllFolders().size());
    }

    @Test
    public void folderWithFilesIsDeletedForGoodAfterConfirm() throws Exception {
        hiddenFolder("Keep");
        VaultVideo trip = hiddenFolder("Trip", root + "/DCIM/a.jpg");
        openVault();
        // Keep is first and Trip second. Deleting a folder that holds files waits for OK: before
        // OK there are still 2 folders, after it the directory, its rows and its list entry are
        // gone.
        row(R.id.listFolder, 1).findViewById(R.id.ivOptionFolder).performClick();
        pick(1);
        assertEquals(2, db().getAllFolders().size());
        ok();
        assertFalse(new File(VaultFileUtils.hiddenStorageDir + "/Trip").exists());
        assertEquals(0, db().getFilesByFolderId(trip.getFolderId()).size());
        assertEquals(1, db().getAllFolders().size());
        assertEquals(1, VaultFileUtils.folders.size());
    }

    @Test
    public void picturesAreHiddenIntoAChosenFolder() throws Exception {
        File older = photo("Camera", "a.jpg", 100);
        // b.jpg gets 200 against 100 for a.jpg; the first file picked turns out to be b.jpg, so
        // the bucket lists the newer file first.
        File newer = photo("Camera", "b.jpg", 200);
        openVault();
        // An empty vault starts with one default folder, which receives the hidden file.
        assertEquals(1, VaultFileUtils.folders.size());
        pickFirstFileOfFirstBucket();
        assertTrue(top() instanceof HiddenFolderFragment);
        row(R.id.listHiddenFolder, 0).findViewById(R.id.viewFolder).performClick();
        idle();

        assertFalse(newer.exists());
        assertTrue(older.exists());
        // Only a.jpg is left in the media store; b.jpg's row went with the file.
        assertEquals(1, mediaPaths("images").size());
        List<VaultFileInfo> rows = db().getAllFiles();
        assertEquals(1, rows.size());
        assertEquals("b.jpg", rows.get(0).getOriginName());
        assertEquals(newer.getAbsolutePath(), rows.get(0).getOriginPath());
        File hidden = new File(rows.get(0).getHiddenPath());
        assertTrue(hidden.exists());
        // The hidden copy goes into the directory named after the chosen folder.
        assertEquals(VaultFileUtils.hiddenStorageDir + "/" + VaultFileUtils.folders.get(0).getName(),
                hidden.getParent());
        assertEquals(1, db().getAllFolders().get(0).getFileSum());
        assertTrue(top() instanceof HiddenFilesFragment);
        assertEquals("1 " + string(R.string.file), ((android.widget.TextView) find(R.id.tvSumFile)).getText().toString());
        // After the hide, going back lands on the folder list with an empty back stack, so the
        // picking screens do not remain behind.
        controller.get().onBackPressed();
        idle();
        assertTrue(top() instanceof FolderListFragment);
        assertEquals(0, controller.get().getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void videoFoldersAreListedAgainWhenTheScreenIsRecreated() throws Exception {
        photo("Camera", "a.jpg", 100);
        media("Clips", "v.mp4", 100, "video");
        openVault();
        // The video button switches the device bucket list to the video buckets, so Clips is the
        // only one shown.
        click(R.id.fabVideo);
        assertEquals("Clips", text(row(R.id.listFolder, 0), R.id.tvNameFolder));
        // Recreated, the screen loads the buckets its list shows again: still the video ones.
        controller.recreate();
        idle();
        assertEquals(Arrays.asList("Clips"), MediaScanner.mediaBucketNames);
    }

    @Test
    public void folderContentsSortOpenRenameDeleteAndEdit() throws Exception {
        // Stored in the order b, a, c, so sorting has something to change.
        VaultVideo folder = hiddenFolder("Trip", root + "/DCIM/b.jpg", root + "/DCIM/a.jpg", root + "/DCIM/c.mp4");
        openVault();
        row(R.id.listFolder, 0).findViewById(R.id.viewFolder).performClick();
        idle();
        assertTrue(top() instanceof HiddenFilesFragment);

        menu(R.id.toolbarHideFiles, R.id.action_sort);
        // These two choices store key_sort_by 1 and order the files by name: a.jpg first, c.mp4
        // last.
        pick(1);
        pick(1);
        assertEquals("a.jpg", text(row(R.id.listFiles, 0), R.id.name));
        assertEquals("c.mp4", text(row(R.id.listFiles, 2), R.id.name));
        assertEquals(1, PhotoVaultPrefs.getPrefs(app).getInt("key_sort_by", 0));

        menu(R.id.toolbarHideFiles, R.id.action_list);
        // The list action switches the adapter style to 2, which lays the files out in a grid.
        assertEquals(2, PhotoVaultPrefs.getStyleAdapter(app));
        assertTrue(((RecyclerView) find(R.id.listFiles)).getLayoutManager() instanceof GridLayoutManager);

        // Row 2 is c.mp4; opening it fires ACTION_VIEW with a content URI and the type video/mp4.
        row(R.id.listFiles, 2).findViewById(R.id.viewItem).performClick();
        Intent video = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals("video/mp4", video.getType());
        assertEquals("content", video.getData().getScheme());

        // Rename a.jpg to d: the name it will be restored under.
        row(R.id.listFiles, 0).findViewById(R.id.ivOption).performClick();
        pick(0);
        ((EditText) dialog().findViewById(R.id.edtFolerName)).setText("d");
        ok();
        // The renamed file keeps its slot and its .jpg extension, so its origin becomes
        // DCIM/d.jpg.
        VaultFileInfo renamed = VaultFileUtils.hiddenFiles.get(0);
        assertEquals(root + "/DCIM/d.jpg", db().getFilesByFolderId(folder.getFolderId()).stream()
                .filter(f -> f.getId() == renamed.getId()).findFirst().get().getOriginPath());

        row(R.id.listFiles, 0).findViewById(R.id.ivOption).performClick();
        // Option 2 opens a details dialog that shows the file's hidden path.
        pick(2);
        assertEquals(renamed.getHiddenPath(), text(dialog().getWindow().getDecorView(), R.id.tvHidePath));
        ok();

        row(R.id.listFiles, 0).findViewById(R.id.ivOption).performClick();
        // Option 1 deletes: the hidden file and its row go, and the folder count drops from 3 to
        // 2.
        pick(1);
        ok();
        assertFalse(new File(renamed.getHiddenPath()).exists());
        assertEquals(2, db().getFilesByFolderId(folder.getFolderId()).size());
        assertEquals(2, db().queryFolder("" + folder.getFolderId()).getFileSum());

        row(R.id.listFiles, 0).findViewById(R.id.viewItem).performClick();
        idle();
        assertTrue(top() instanceof PhotoViewFragment);
        controller.get().onBackPressed();
        idle();

        // Edit mode: select all, delete.
        menu(R.id.toolbarHideFiles, R.id.action_edit);
        assertEquals(View.VISIBLE, find(R.id.toolbarHideFilesEdit).getVisibility());
        menu(R.id.toolbarHideFilesEdit, R.id.action_select_all);
        // The title reads selected/total: both files are selected.
        assertEquals("2/2", text(find(R.id.toolbarHideFilesEdit), R.id.tvTitleFileEdit));
        click(R.id.viewDelEdit);
        ok();
        assertEquals(0, db().getFilesByFolderId(folder.getFolderId()).size());
        assertEquals(0, db().queryFolder("" + folder.getFolderId()).getFileSum());
        // Once the last files are deleted, the empty-folder view appears.
        assertEquals(View.VISIBLE, find(R.id.tvNoFile).getVisibility());
    }

    @Test
    public void photoViewerSwipesSharesUnhidesAndDeletes() throws Exception {
        VaultVideo folder = hiddenFolder("Trip", root + "/DCIM/a.jpg", root + "/DCIM/b.jpg", root + "/DCIM/c.jpg");
        openVault();
        row(R.id.listFolder, 0).findViewById(R.id.viewFolder).performClick();
        idle();
        row(R.id.listFiles, 0).findViewById(R.id.viewItem).performClick();
        idle();
        ViewPager pager = (ViewPager) find(R.id.view_pager);
        assertEquals(3, pager.getAdapter().getCount());
        // rootFiles holds the viewer's files in page order, so index 1 is the page now shown.
        pager.setCurrentItem(1);
        VaultFileInfo second = VaultFileUtils.rootFiles.get(1);

        click(R.id.viewShare);
        Intent chooser = shadowOf(controller.get()).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Sharing writes a copy at the hidden path plus ".jpg" for the send intent, and after
        // pause and resume the hidden file itself is still there.
        assertTrue(new File(second.getHiddenPath() + ".jpg").exists());
        controller.pause().resume();
        idle();
        assertTrue(new File(second.getHiddenPath()).exists());
        controller.get().getSupportFragmentManager().popBackStackImmediate();

        click(R.id.viewUnhide);
        assertTrue(((ImageView) dialog().findViewById(R.id.ivCircle1)).getDrawable() != null);
        // Another path is chosen: the file goes to unhideDir/<folder name>/<original name> rather
        // than to its origin.
        dialog().findViewById(R.id.viewOtherPath).performClick();
        ok();
        File back = new File(VaultFileUtils.unhideDir + "/Trip/" + second.getOriginName());
        assertTrue(back.exists());
        assertTrue(mediaPaths("images").contains(back.getAbsolutePath()));
        assertTrue(top() instanceof HiddenFilesFragment);
        // Unhiding from the viewer returns to the file list, with two files still hidden.
        assertEquals(2, VaultFileUtils.hiddenFiles.size());

        row(R.id.listFiles, 0).findViewById(R.id.viewItem).performClick();
        idle();
        VaultFileInfo first = VaultFileUtils.rootFiles.get(0);
        click(R.id.viewDel);
        ok();
        // Deleting from the viewer removes the file and its row and lowers the folder count to 1.
        assertFalse(new File(first.getHiddenPath()).exists());
        assertEquals(1, db().getFilesByFolderId(folder.getFolderId()).size());
        assertEquals(1, db().queryFolder("" + folder.getFolderId()).getFileSum());
        assertEquals(1, VaultFileUtils.hiddenFiles.size());
    }

    @Test
    public void selectedFilesAreUnhiddenToTheirOriginalPath() throws Exception {
        VaultVideo folder = hiddenFolder("Trip", root + "/DCIM/Cam/a.jpg", root + "/DCIM/Cam/v.mp4");
        openVault();
        row(R.id.listFolder, 0).findViewById(R.id.viewFolder).performClick();
        idle();
        // A long click enters edit mode, where select all and the unhide button act on every file.
        row(R.id.listFiles, 0).findViewById(R.id.viewItem).performLongClick();
        idle();
        menu(R.id.toolbarHideFilesEdit, R.id.action_select_all);
        click(R.id.viewUnhideEdit);
        ok();
        assertTrue(new File(root + "/DCIM/Cam/a.jpg").exists());
        assertTrue(new File(root + "/DCIM/Cam/v.mp4").exists());
        assertTrue(mediaPaths("images").contains(root + "/DCIM/Cam/a.jpg"));
        assertTrue(mediaPaths("video").contains(root + "/DCIM/Cam/v.mp4"));
        assertEquals(0, db().queryFolder("" + folder.getFolderId()).getFileSum());
        assertEquals("0 " + string(R.string.file), ((android.widget.TextView) find(R.id.tvSumFile)).getText().toString());
        // All files are restored to DCIM/Cam, each in its own media table, and the folder's h0 is
        // gone.
        assertFalse(new File(VaultFileUtils.hiddenStorageDir + "/Trip/h0").exists());
    }

    @Test
    public void sdCardFileAsksForTheCardTree() throws Exception {
        // The directory's last part matches the volume id 1234-5678 in the tree URIs below, which
        // is how a file is tied to its card.
        File card = new File(new File(root).getParentFile(), "storage/1234-5678");
        File photo = new File(card, "DCIM/s.jpg");
        photo.getParentFile().mkdirs();
        java.nio.file.Files.write(photo.toPath(), "card".getBytes());
        // A media row written straight into the shared media table, in the columns the scanner
        // reads.
        android.content.ContentValues row = new android.content.ContentValues();
        row.put("table", "images");
        row.put("_data", photo.getAbsolutePath());
        row.put("bucket_display_name", "Card");
        row.put("_size", 0L);
        row.put("date_modified", 1L);
        media.rows.add(row);
        openVault();
        pickFirstFileOfFirstBucket();
        // A file on the card cannot be hidden until the app holds a tree for that card, so the
        // request screen comes first.
        assertTrue(top() instanceof SdCardRequestFragment);

        click(R.id.viewOk);
        Intent request = shadowOf(controller.get()).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.getAction());
        // A tree for primary storage is not the card: the app shows request_fail and stores no
        // root path.
        Uri primary = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3A");
        shadowOf(controller.get()).receiveResult(request, Activity.RESULT_OK, new Intent().setData(primary));
        idle();
        assertEquals(string(R.string.request_fail), toast());
        assertNull(PhotoVaultPrefs.getPrefs(app).getString("key_root_path", null));

        click(R.id.viewOk);
        request = shadowOf(controller.get()).peekNextStartedActivityForResult().intent;
        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/1234-5678%3A");
        shadowOf(controller.get()).receiveResult(request, Activity.RESULT_OK, new Intent().setData(tree));
        idle();
        // The card's tree is stored as key_root_path, and the flow goes on to choosing a folder.
        assertEquals(tree.toString(), PhotoVaultPrefs.getPrefs(app).getString("key_root_path", null));
        assertTrue(top() instanceof HiddenFolderFragment);

        // The hide goes through the granted tree: the card's file is removed there.
        FakeCard.root = card;
        // Registered under the authority, so calls made through the granted tree reach FakeCard.
        Robolectric.setupContentProvider(FakeCard.class, "com.android.externalstorage.documents");
        row(R.id.listHiddenFolder, 0).findViewById(R.id.viewFolder).performClick();
        idle();
        assertFalse(photo.exists());
        VaultFileInfo hidden = db().getAllFiles().get(0);
        assertEquals(tree.toString(), hidden.getRootPath());
        assertTrue(new File(hidden.getHiddenPath()).exists());

        // On a full card the copy back fails: the file stays hidden, with its row, whether it is
        // unhidden from the list, the viewer or its folder.
        FakeCard.full = true;
        row(R.id.listFiles, 0).findViewById(R.id.viewItem).performLongClick();
        menu(R.id.toolbarHideFilesEdit, R.id.action_select_all);
        click(R.id.viewUnhideEdit);
        ok();
        row(R.id.listFiles, 0).findViewById(R.id.viewItem).performClick();
        idle();
        click(R.id.viewUnhide);
        ok();
        // The viewer's unhide reports file_error; the three attempts together leave the file and
        // its row in place.
        assertEquals(string(R.string.file_error), toast());
        controller.get().onBackPressed();
        idle();
        controller.get().onBackPressed();
        idle();
        row(R.id.listFolder, 0).findViewById(R.id.ivOptionFolder).performClick();
        pick(2);
        ok();
        assertTrue(new File(hidden.getHiddenPath()).exists());
        assertEquals(1, db().getAllFiles().size());

        // And the unhide writes it back through the tree.
        FakeCard.full = false;
        row(R.id.listFolder, 0).findViewById(R.id.viewFolder).performClick();
        idle();
        row(R.id.listFiles, 0).findViewById(R.id.viewItem).performLongClick();
        menu(R.id.toolbarHideFilesEdit, R.id.action_select_all);
        click(R.id.viewUnhideEdit);
        ok();
        assertFalse(new File(hidden.getHiddenPath()).exists());
        assertTrue(photo.exists());
        // The restored bytes match what was written, so the copy back goes through the tree
        // intact.
        assertEquals("card", new String(java.nio.file.Files.readAllBytes(photo.toPath())));
        assertEquals(0, db().getAllFiles().size());
    }

    private void newFolder(String name) {
        click(R.id.fabFolderAdd);
        ((EditText) dialog().findViewById(R.id.edtFolerName)).setText(name);
        ok();
    }

    /** FAB Pictures, the first device bucket, its first file, then Hide. */
    private void pickFirstFileOfFirstBucket() {
        click(R.id.fabPictures);
        row(R.id.listFolder, 0).performClick();
        idle();
        ViewGroup selector = (ViewGroup) ((ViewGroup) find(R.id.viewDetailsSelectFolder)).getChildAt(0);
        RecyclerView left = (RecyclerView) selector.getChildAt(0);
        left.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        left.layout(0, 0, 480, 2000);
        left.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        menu(R.id.toolbar, R.id.action_select_file);
    }

    /** The card's documents provider: document "1234-5678:<path>" is the file root/<path>. */
    public static class FakeCard extends android.content.ContentProvider {
        static File root;
        static boolean full;

        /**
         * Takes the text after the first colon as a path under root, so "1234-5678:DCIM/s.jpg"
         * maps to root/DCIM/s.jpg and "1234-5678:" maps to root itself.
         */
        private static File file(String id) {
            return new File(root, id.substring(id.indexOf(':') + 1));
        }

        private static String id(File file) {
            // The reverse of file(): it strips root and one leading slash, so root/DCIM/s.jpg
            // gives "1234-5678:DCIM/s.jpg".
            return "1234-5678:" + file.getAbsolutePath().substring(root.getAbsolutePath().length()).replaceFirst("^/", "");
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public android.database.Cursor query(Uri uri, String[] projection, String s, String[] a, String o) {
            // Fills only the requested columns. A URI ending in "children" lists the directory;
            // otherwise there is one row if the file exists and none if it does not. Every
            // non-directory reports image/jpeg, and flags is a fixed value.
            android.database.MatrixCursor cursor = new android.database.MatrixCursor(projection);
            File file = file(android.provider.DocumentsContract.getDocumentId(uri));
            File[] files = uri.getLastPathSegment().equals("children") ? file.listFiles()
                    : file.exists() ? new File[]{file} : new File[0];
            for (File each : files) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < row.length; i++) {
                    row[i] = projection[i].equals("document_id") ? id(each)
                            : projection[i].equals("_display_name") ? each.getName()
                            : projection[i].equals("mime_type") ? (each.isDirectory() ? "vnd.android.document/directory" : "image/jpeg")
                            : projection[i].equals("flags") ? (Object) 0x6 : null;
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
            // Provider calls carry the document in the "uri" extra. Only deleteDocument is told
            // apart; any other method creates a child.
            Uri uri = extras.getParcelable("uri");
            File file = file(android.provider.DocumentsContract.getDocumentId(uri));
            android.os.Bundle out = new android.os.Bundle();
            if (method.equals("android:deleteDocument")) {
                file.delete();
                return out;
            }
            // The child is named by _display_name and becomes a directory or an empty file
            // according to its MIME type; the reply gives the child's URI under the same tree.
            File child = new File(file, extras.getString("_display_name"));
            try {
                if (extras.getString("mime_type").equals("vnd.android.document/directory")) child.mkdir();
                else child.createNewFile();
            } catch (java.io.IOException e) {
                throw new RuntimeException(e);
            }
            out.putParcelable("uri", android.provider.DocumentsContract.buildDocumentUriUsingTree(uri, id(child)));
            return out;
        }

        @Override
        public android.os.ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // Only write modes are redirected while full is set, so reads still reach the real
            // file.
            File file = full && mode.contains("w") ? new File("/dev/full") : file(android.provider.DocumentsContract.getDocumentId(uri));
            return android.os.ParcelFileDescriptor.open(file, android.os.ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public Uri insert(Uri uri, android.content.ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri uri, android.content.ContentValues values, String s, String[] a) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }
}
