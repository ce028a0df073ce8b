/*
 * Tests the junk cleaner both through CleanMasterActivity's screen and by calling CleanJunkService
 * directly, using the statically imported ToolsTestSupport helpers for reset, usage access,
 * waiting and preferences. Each test creates files of exact sizes under external storage, runs a
 * scan and optional clean, and then checks which files survive, the sizes shown or reported, and
 * the "optimize_junk_files" time. The last test shows that a stored time within 12 hours makes the
 * screen report the device as optimized without scanning or rewriting that time.
 */
package com.dallavan.superapplocker.populartools;

import static com.dallavan.superapplocker.populartools.ToolsTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import applock.cleaner.application.lock.R;

import com.dallavan.superapplocker.model.Section;
import com.dallavan.superapplocker.populartools.service.CleanJunkService;
import com.dallavan.superapplocker.util.SizeFormatter;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Proxy;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The junk cleaner: scan into sections, clean the ticked files, the 12 h window. */
@RunWith(RobolectricTestRunner.class)
public class CleanMasterJobTest {
    private File root;
    private CleanJunkService service;

    @Before
    public void setUp() {
        reset();
        grantUsageAccess();
        // The service is created here once and used by the listener test; the screen tests build
        // their own activity.
        service = bindable(CleanJunkService.class);
        root = Environment.getExternalStorageDirectory();
    }

    private File file(String path, long size) throws IOException {
        File f = new File(root, path);
        f.getParentFile().mkdirs();
        // setLength makes a file of exactly size bytes without writing data, truncating or
        // extending one already there.
        try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
            raf.setLength(size);
        }
        return f;
    }

    @Test
    public void scansJunkIntoSectionsCleansTheTickedFilesAndStoresTheTime() throws IOException {
        // Each file is a different kind of candidate: an apk, a log, tmp and temp extensions at
        // two depths, a photo that must survive, and an app cache directory.
        File apk = file("Download/old.apk", 2_000_000);
        File log = file("logs/app.log", 10);
        File tmp = file("a/b/c.tmp", 20);
        File temp = file("d.temp", 30);
        File photo = file("DCIM/photo.jpg", 40);
        File cache = file("Android/data/com.example.chat/cache/x.bin", 5);

        CleanMasterActivity a = Robolectric.buildActivity(CleanMasterActivity.class).setup().get();
        settle(3000);
        // The apk section holds the apk; log and tmp/temp files are shown as one figure.
        assertEquals(SizeFormatter.formatSize(2_000_000), text(a.getWindow().getDecorView(), R.id.text_apk_size));
        // 60 is log 10 + tmp 20 + temp 30.
        assertEquals(SizeFormatter.formatSize(60), text(a.getWindow().getDecorView(), R.id.text_log_size));
        assertEquals(View.VISIBLE, a.findViewById(R.id.btn_clean).getVisibility());

        // Unticking the log section keeps its file.
        RecyclerView list = a.findViewById(R.id.recycler_view);
        // Scrolls so the log section's row is bound before it is searched for by its title text.
        list.scrollToPosition(3);
        idle(100);
        View logRow = list.findContainingItemView(withText(list, a.getString(R.string.log_clean)));
        // Unticks the log section.
        logRow.findViewById(R.id.group_junk_selected).performClick();
        a.findViewById(R.id.btn_clean).performClick();
        settle(4000);

        assertFalse(apk.exists());
        // tmp and temp are still deleted, so unticking the log section spared only app.log.
        assertFalse(tmp.exists());
        assertFalse(temp.exists());
        // The whole cache directory goes, not only x.bin inside it.
        assertFalse(cache.getParentFile().exists());
        assertTrue(log.exists());
        assertTrue(photo.exists());
        // Cleaning stores the time under "optimize_junk_files", which puts now inside the 12-hour
        // window.
        assertTrue(prefs().isWithin12Hours("optimize_junk_files"));
        assertTrue(text(a.getWindow().getDecorView(), R.id.text_junk_found).endsWith(a.getString(R.string.junk_cleaned)));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void cleanReportsWhatItDeletedNotTheAppCachesNothingFrees() throws IOException {
        installApp("com.example.chat", "Chat", false);
        shadowOf(app().getPackageManager()).setApplicationIcon("com.example.chat", new ColorDrawable());
        StorageStats stats = new StorageStats();
        // The system reports 5,000,000 cache bytes for the installed app.
        stats.cacheBytes = 5_000_000;
        shadowOf(app().getSystemService(StorageStatsManager.class)).addStorageStats(StorageManager.UUID_DEFAULT,
                "com.example.chat", Process.myUserHandle(), stats);
        file("Download/old.apk", 2_000_000);
        Object[] got = new Object[2];
        // The proxy keeps the second argument of onScanFinished (the scanned sections) and of
        // onCleanFinished (the amount reported as cleaned).
        service.setListener((CleanJunkService.CleanJunkListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{CleanJunkService.CleanJunkListener.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onScanFinished")) got[0] = args[1];
                    if (method.getName().equals("onCleanFinished")) got[1] = args[1];
                    return null;
                }));
        service.startScan();
        idle(100);
        // Cleans exactly the sections the scan produced.
        service.startClean((List<Section>) got[0]);
        idle(100);
        // The report equals the apk's 2,000,000 bytes alone; the app's 5,000,000 cache bytes add
        // nothing.
        assertEquals(2_000_000L, got[1]);
    }

    @Test
    public void within12HoursShowsOptimizedWithoutScanning() throws IOException {
        // Ten hours ago lies inside the 12-hour window.
        long tenHoursAgo = System.currentTimeMillis() - 10 * 3600_000L;
        prefs().putLong("optimize_junk_files", tenHoursAgo);
        File apk = file("Download/old.apk", 2_000_000);
        CleanMasterActivity a = Robolectric.buildActivity(CleanMasterActivity.class).setup().get();
        settle(3000);
        assertEquals(a.getString(R.string.optimized), text(a.getWindow().getDecorView(), R.id.text_status));
        assertEquals(a.getString(R.string.junk_cleaned), text(a.getWindow().getDecorView(), R.id.text_junk_found));
        // The apk survives, so no clean ran, and the stored time is left as it was rather than
        // refreshed.
        assertTrue(apk.exists());
        assertEquals(tenHoursAgo, prefs().getLong("optimize_junk_files", 0));
    }
}
