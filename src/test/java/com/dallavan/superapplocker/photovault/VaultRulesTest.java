/*
 * Tests the vault's storage and database rules through VaultFileUtils and PhotoVaultDatabase, plus
 * a rename dialog driven through PhotoVaultActivity. Each test builds its state with VaultTestBase
 * helpers: hiddenFolder writes real hidden files and rows, db() returns the database singleton
 * reset before every test, and openVault, row, pick and ok work the screen. loadFolders fills the
 * static VaultFileUtils.folders and filesByFolder, which the first two tests read back after each
 * load. The sort test needs no storage and checks sortFiles' field and direction codes against a
 * three-item list.
 */
package com.dallavan.superapplocker.photovault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.widget.EditText;

import applock.cleaner.application.lock.R;

import com.dallavan.superapplocker.photovault.model.VaultFileInfo;
import com.dallavan.superapplocker.photovault.model.VaultVideo;
import com.dallavan.superapplocker.util.VaultFileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The rules the vault's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class VaultRulesTest extends VaultTestBase {

    @Test
    public void loadingMakesOneFolderOnlyWhenThereIsNoneAndKeysFilesByFolderId() throws Exception {
        // Two loads in a row still leave one folder, so the default folder is only made when the
        // table is empty.
        VaultFileUtils.loadFolders(app, db());
        VaultFileUtils.loadFolders(app, db());
        assertEquals(1, db().getAllFolders().size());

        // Adds a second folder whose two rows point at hidden files h0 (10 bytes) and h1 (20
        // bytes).
        VaultVideo trip = hiddenFolder("Trip", root + "/a.jpg", root + "/b.jpg");
        VaultFileUtils.loadFolders(app, db());
        // The default folder plus Trip gives 2 entries; the second one carries Trip's file count
        // of 2.
        assertEquals(2, VaultFileUtils.folders.size());
        assertEquals(2, VaultFileUtils.filesByFolder.get(trip.getFolderId()).size());
        assertEquals(2, VaultFileUtils.folders.get(1).getFileCount());
    }

    @Test
    public void aHiddenFileGoneFromDiskLosesItsRowAndLowersTheCountOnceFoldersAreLoaded() throws Exception {
        VaultVideo trip = hiddenFolder("Trip", root + "/a.jpg", root + "/b.jpg");
        // Removes only the file on disk; the database row for h0 is untouched until something
        // reads it.
        new File(VaultFileUtils.hiddenStorageDir + "/Trip/h0").delete();
        assertEquals(1, db().getFilesByFolderId(trip.getFolderId()).size());
        // Not loaded yet: the row goes, the count stays.
        assertEquals(2, db().queryFolder("" + trip.getFolderId()).getFileSum());

        // Trace of the count: it was 2, h0's row already went in the earlier query, and only h1's
        // loss, found during this load, is subtracted, giving 1.
        new File(VaultFileUtils.hiddenStorageDir + "/Trip/h1").delete();
        VaultFileUtils.loadFolders(app, db());
        assertEquals(0, db().getAllFiles().size());
        assertEquals(1, db().queryFolder("" + trip.getFolderId()).getFileSum());

        // A newer row whose folder row is gone goes too, and the other files are still listed.
        hiddenFolder("Keep", root + "/c.jpg");
        // Advances the main looper clock by 300 ms before Gone's rows are made.
        idle();
        VaultVideo gone = hiddenFolder("Gone", root + "/d.jpg");
        db().deleteFolder(gone);
        new File(VaultFileUtils.hiddenStorageDir + "/Gone/h0").delete();
        // The single row left is Keep's c.jpg; Gone lost both its folder row and its hidden file.
        assertEquals(1, db().getAllFiles().size());
    }

    @Test
    public void sortOrdersByDateNameOrSizeEitherWay() {
        // Arguments are name, date added, size: b is newest and smallest, C oldest, a largest.
        List<VaultFileInfo> files = new ArrayList<>(Arrays.asList(
                file("b.jpg", 30, 1), file("C.jpg", 10, 2), file("a.jpg", 20, 3)));
        // The first code picks the field (0 date, 1 name, 2 size), the second the direction (0
        // descending, 1 ascending); dates 30, 20, 10 give b a C.
        VaultFileUtils.sortFiles(files, 0, 0);
        assertEquals("b.jpg a.jpg C.jpg", names(files));
        VaultFileUtils.sortFiles(files, 0, 1);
        assertEquals("C.jpg a.jpg b.jpg", names(files));
        // a b C rather than C a b shows the name order ignores case.
        VaultFileUtils.sortFiles(files, 1, 1);
        assertEquals("a.jpg b.jpg C.jpg", names(files));
        VaultFileUtils.sortFiles(files, 1, 0);
        assertEquals("C.jpg b.jpg a.jpg", names(files));
        // Sizes 1, 2, 3 give b C a.
        VaultFileUtils.sortFiles(files, 2, 1);
        assertEquals("b.jpg C.jpg a.jpg", names(files));
        VaultFileUtils.sortFiles(files, 2, 0);
        assertEquals("a.jpg C.jpg b.jpg", names(files));
        // The items' own order: newest first, equal dates kept as they stand.
        files.add(file("d.jpg", 20, 4));
        Collections.sort(files);
        // Dates 30, 20, 20, 10; a and d tie at 20 and a stays first because it was already ahead.
        assertEquals("b.jpg a.jpg d.jpg C.jpg", names(files));
    }

    @Test
    public void renamingAFolderOrFileToATakenNameIsRefused() throws Exception {
        hiddenFolder("Trip", root + "/DCIM/a.jpg", root + "/DCIM/b.jpg");
        hiddenFolder("Work");
        openVault();
        // Opens the options of the second folder row (Work) and takes the first option.
        row(R.id.listFolder, 1).findViewById(R.id.ivOptionFolder).performClick();
        pick(0);
        ((EditText) dialog().findViewById(R.id.edtFolerName)).setText(" TRIP");
        // " TRIP" differs from "Trip" by a leading space and case, yet it is still refused as
        // taken.
        ok();
        assertEquals(string(R.string.file_name_exist), toast());
        assertEquals("Work", db().getAllFolders().get(1).getHiddenFolder());

        // Opens the first folder row and its first file.
        row(R.id.listFolder, 0).findViewById(R.id.viewFolder).performClick();
        idle();
        row(R.id.listFiles, 0).findViewById(R.id.ivOption).performClick();
        pick(0);
        ((EditText) dialog().findViewById(R.id.edtFolerName)).setText("b");
        // "b" is refused while b.jpg is in the folder, and "c" is shown still free.
        ok();
        assertEquals(string(R.string.file_name_exist), toast());
        assertTrue(VaultFileUtils.isNewHiddenPath("c"));
    }

    @Test
    public void sdCardRootAndOutsidePathsAreRecognised() {
        String base = "content://com.android.externalstorage.documents/tree/";
        // Only a volume id followed by the encoded colon and nothing else, under the external
        // storage documents authority, counts as an SD card root; primary, a subfolder or another
        // authority do not.
        assertTrue(VaultFileUtils.isSdCardRootUri(Uri.parse(base + "1234-5678%3A")));
        assertFalse(VaultFileUtils.isSdCardRootUri(Uri.parse(base + "primary%3A")));
        assertFalse(VaultFileUtils.isSdCardRootUri(Uri.parse(base + "1234-5678%3ADCIM")));
        assertFalse(VaultFileUtils.isSdCardRootUri(Uri.parse("content://other/tree/1234-5678%3A")));
        // Paths under the emulated external root are inside storage; a /storage/<volume> path is
        // outside.
        assertFalse(VaultFileUtils.isOutsideStorage(root + "/DCIM/a.jpg"));
        assertTrue(VaultFileUtils.isOutsideStorage("/storage/1234-5678/DCIM/a.jpg"));
        // Only the file name's last dot counts, so dots in directory names are ignored and a
        // dot-less name gives an empty string.
        assertEquals("jpg", VaultFileUtils.getFileExtension("/x.y/a.b.jpg"));
        assertEquals("", VaultFileUtils.getFileExtension("/x.y/a"));
    }

    /**
     * Sets only name, date and size, the three fields the sort codes use.
     */
    private static VaultFileInfo file(String name, long date, long size) {
        VaultFileInfo info = new VaultFileInfo();
        info.setOriginName(name);
        info.setDateAdded(date);
        info.setFileSize(size);
        return info;
    }

    private static String names(List<VaultFileInfo> files) {
        StringBuilder builder = new StringBuilder();
        // Joins names with single spaces, no leading space.
        for (VaultFileInfo file : files) builder.append(builder.length() > 0 ? " " : "").append(file.getOriginName());
        return builder.toString();
    }
}
