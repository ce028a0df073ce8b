/*
 * Robolectric tests that drive PopularToolsActivity into each tool, either by intent action or by
 * clicking the menu, and then check the fragment left in the container, the texts shown and the
 * times or flags stored through PrefsManager. Each test starts from reset(), and tearDown destroys
 * the host processes that runningProcess started, so no state carries over between tests. Time
 * passes in two ways: idle moves only the paused main looper, while settle also gives background
 * threads real time. Stored times are rewritten just inside or just outside each tool's 12, 48, 2
 * or 6 hour window to pick the path under test. Several tests close the screen mid-animation and
 * pass only if the callbacks still pending throw nothing.
 */
package com.dallavan.superapplocker.populartools;

import static com.dallavan.superapplocker.populartools.ToolsTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import applock.cleaner.application.lock.R;

import com.dallavan.superapplocker.populartools.service.BatterySaverService;
import com.dallavan.superapplocker.populartools.service.PhoneBoostService;
import com.dallavan.superapplocker.util.PrefsManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The popular tools, each opened from the tools menu or its notification action. */
@RunWith(RobolectricTestRunner.class)
public class PopularToolsJobsTest {
    /**
     * Package names installed as fake launcher apps; GAME is the only one installed with the game
     * category.
     */
    static final String CHAT = "com.example.chat";
    static final String GAME = "com.example.game";
    static final String MAPS = "com.example.maps";
    /**
     * Preferences key of the game booster list, read and written through
     * PrefsManager.getStringList and putStringList.
     */
    static final String GAMES = "com.dallavan.KEY_PUT_LIST_GAME_BOOSTER";

    @Before
    public void setUp() {
        // Clears the static caches and makes AsyncTask work run on the calling thread before every
        // test.
        reset();
    }

    @After
    public void tearDown() {
        // Kills the sleeping host processes so the next test's process list does not still show
        // this test's apps.
        stopProcesses();
    }

    static PopularToolsActivity open(String action) {
        return start(action).get();
    }

    /**
     * setup() runs create through visible, and 100 ms of looper time then runs the fragment work
     * posted during start-up, so tool() sees the shown fragment.
     */
    static ActivityController<PopularToolsActivity> start(String action) {
        Intent intent = new Intent(app(), PopularToolsActivity.class).setAction(action);
        ActivityController<PopularToolsActivity> c = Robolectric.buildActivity(PopularToolsActivity.class, intent).setup();
        idle(100);
        return c;
    }

    /**
     * The fragment now in container_view: the menu or the tool it opened.
     */
    static Fragment tool(PopularToolsActivity a) {
        return top(a, R.id.container_view);
    }

    /**
     * The package last passed to killBackgroundProcesses on the shadow ActivityManager, or null
     * when nothing was killed since the last reset.
     */
    private String killed() {
        return shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).getBackgroundPackage();
    }

    @Test
    public void menuOpensToolsByActionAsksUsageAccessAndClearsDots() {
        // MODE_IGNORED denies the usage-stats op, so the boost action shows the access dialog and
        // leaves the menu in place.
        usageAccess(AppOpsManager.MODE_IGNORED);
        PopularToolsActivity a = open("ACTION_BOOST");
        // Without usage access the action asks for it instead of opening the tool.
        assertTrue(tool(a) instanceof PopularToolsFragment);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The dialog message must not contain the words run together as "abovePlease".
        assertTrue(!((TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains("abovePlease"));
        // The positive button must start the usage-access settings screen, read back as the next
        // started activity.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());

        // Keeps the menu's view, so its dot can be checked again after the cooler has replaced the
        // menu.
        View menu = tool(a).getView();
        assertEquals(View.VISIBLE, menu.findViewById(R.id.ic_dots_cpu_cooler).getVisibility());
        grantUsageAccess();
        menu.findViewById(R.id.ll_cpu_cooler).performClick();
        idle(100);
        assertTrue(tool(a) instanceof CpuCoolerFragment);
        assertEquals(View.GONE, menu.findViewById(R.id.ic_dots_cpu_cooler).getVisibility());
        // This flag is what keeps the dot hidden in a later activity, as the last assertion shows.
        assertTrue(prefs().getBoolean("com.dallavan.CLICK_FIRST_CPU_COOLER_TOOL", false));

        // BatterySaverFragment binds to its service, so the service must be registered before the
        // activity opens.
        bindable(BatterySaverService.class);
        assertTrue(tool(open("ACTION_BATTERY_HANDLER")) instanceof BatterySaverFragment);
        // The dot stays hidden on the next visit.
        assertEquals(View.GONE, tool(open("")).getView().findViewById(R.id.ic_dots_cpu_cooler).getVisibility());
    }

    @Test
    public void phoneBoostKillsBackgroundAppsAndStoresTheTime() {
        // Chat is installed and shown as running, so the boost has a background app to kill.
        installApp(CHAT, "Chat", false);
        runningProcess(CHAT);
        grantUsageAccess();
        bindable(PhoneBoostService.class);
        PopularToolsActivity a = open("ACTION_BOOST");
        // Lets the scan animation and the kill finish, in twelve 500 ms steps with short real
        // sleeps between them.
        settle(6000);
        Fragment boost = tool(a);
        assertTrue(boost instanceof PhoneBoostFragment);
        assertEquals(app().getString(R.string.optimized), text(boost.getView(), R.id.text_status));
        // A non-null package proves that the boost called killBackgroundProcesses.
        assertNotNull(killed());
        assertTrue(prefs().isWithin12Hours("optimize_phone_boost"));

        // The activity closes during the scan: the scan's animation leaves the closed screen be.
        prefs().putLong("optimize_phone_boost", System.currentTimeMillis() - 13 * 3600_000L);
        // With the choreographer paused, frames advance only while the looper idles, so the loop
        // below can stop as soon as the percent text appears.
        ShadowChoreographer.setPaused(true);
        ActivityController<PopularToolsActivity> c = start("ACTION_BOOST");
        View percent = tool(c.get()).getView().findViewById(R.id.text_percent);
        while (percent.getVisibility() != View.VISIBLE) {
            idle(50);
        }
        // Destroys the activity while the scan is still animating.
        c.pause().stop().destroy();
        // Runs 1000 ms more of frames; the test fails only if a callback throws on the destroyed
        // screen.
        for (int t = 0; t < 1000; t += 50) {
            idle(50);
        }
    }

    @Test
    public void phoneBoostWithin12HoursShowsTheResultWithoutBoosting() {
        installApp(CHAT, "Chat", false);
        runningProcess(CHAT);
        grantUsageAccess();
        bindable(PhoneBoostService.class);
        // Eleven hours ago is inside the 12-hour window, so the tool must show its result without
        // killing anything.
        long elevenHoursAgo = System.currentTimeMillis() - 11 * 3600_000L;
        prefs().putLong("optimize_phone_boost", elevenHoursAgo);
        PopularToolsActivity a = open("ACTION_BOOST");
        settle(5000);
        assertEquals(app().getString(R.string.optimized), text(tool(a).getView(), R.id.text_status));
        assertNull(killed());
        // The short path must leave the stored time as it was.
        assertEquals(elevenHoursAgo, prefs().getLong("optimize_phone_boost", 0));

        // Thirteen hours ago is outside the window, so the full boost runs again and stores a
        // fresh time.
        prefs().putLong("optimize_phone_boost", System.currentTimeMillis() - 13 * 3600_000L);
        open("ACTION_BOOST");
        settle(6000);
        assertNotNull(killed());
        assertTrue(prefs().isWithin12Hours("optimize_phone_boost"));

        // Back while the short path's done animation runs: the app goes on at the menu.
        ShadowChoreographer.setPaused(true);
        // The boost just run stored the current time, so this open takes the short path again.
        a = open("ACTION_BOOST");
        // Paused frames come once per idle, so the done animation is reached in 100 ms steps.
        for (int t = 0; t < 2000; t += 100) {
            idle(100);
        }
        // Back is pressed while the done animation is running, after 20 idles of 100 ms.
        a.onBackPressed();
        settle(2000);
        assertTrue(tool(a) instanceof PopularToolsFragment);
    }

    @Test
    public void cpuCoolerShowsFahrenheitCoolsAndRemembersIt() {
        // temp_unit 1 makes the cooler show Fahrenheit, as the °F assertions below check.
        prefs().putInt("temp_unit", 1);
        installApp(CHAT, "Chat", false);
        runningProcess(CHAT);
        grantUsageAccess();
        Intent intent = new Intent(app(), PopularToolsActivity.class).setAction("ACTION_CPU");
        // Frames wait for the clock, so the timed scan stays put while the list loads.
        ShadowChoreographer.setPaused(true);
        // Stops at start, before resume, so the fragment's items list can be awaited before the
        // screen goes on.
        ActivityController<PopularToolsActivity> c = Robolectric.buildActivity(PopularToolsActivity.class, intent)
                .create().start();
        // The temperature and app list load on a thread that the timed scan does not wait for.
        awaitFilled(ReflectionHelpers.getField(tool(c.get()), "items"));
        // Frames follow the clock again before the activity resumes.
        ShadowChoreographer.setPaused(false);
        PopularToolsActivity a = c.postCreate(null).resume().visible().get();
        View v = tool(a).getView();
        settle(3500);
        assertEquals("°F", text(v, R.id.text_temp_unit));
        int fahrenheit = Integer.parseInt(text(v, R.id.text_temp));
        // 50 to 175 °F is about 10 to 79 °C, a plausible CPU reading.
        assertTrue(fahrenheit > 50 && fahrenheit < 175);

        v.findViewById(R.id.btn_cool_down).performClick();
        settle(6000);
        // Cooling down sets this flag, and the flag makes the next visit show the cooled-down
        // text.
        assertTrue(prefs().isFlagSet("optimize_cpu_cooler"));
        String dropped = text(v, R.id.text_info);
        assertTrue(dropped, dropped.endsWith("°F"));
        // A drop of at most 7 °C is at most 12 °F; as a temperature it would read 33 or more.
        assertTrue(dropped, Integer.parseInt(dropped.replaceAll("\\D", "")) <= 12);

        // Reopening after the cool-down shows the cooled-down message instead of a new scan.
        PopularToolsActivity again = open("ACTION_CPU");
        settle(2500);
        assertEquals(app().getString(R.string.cpu_cooled_down), text(tool(again).getView(), R.id.text_info));
    }

    @Test
    public void batterySaverOptimizesTheListedAppsAndShowsItFor48Hours() {
        installApp(CHAT, "Chat", false);
        runningProcess(CHAT);
        grantUsageAccess();
        bindable(BatterySaverService.class);
        PopularToolsActivity a = open("ACTION_BATTERY_HANDLER");
        settle(3000);
        View v = tool(a).getView();
        // Chat is the only running app, so the count reads "1" followed by the apps string.
        assertEquals("1 " + app().getString(R.string.apps), text(v, R.id.text_num_of_app));
        v.findViewById(R.id.btn_optimize).performClick();
        settle(4000);
        assertNotNull(killed());
        // Optimizing stores a time, and that time must be inside the 48-hour window.
        assertTrue(prefs().isWithin48Hours("optimize_battery_saver"));
        assertEquals(app().getString(R.string.battery_was_optimized), text(v, R.id.text_num_of_app));

        // Forty-seven hours is still inside the window, so a new visit shows the optimized text
        // without a scan.
        prefs().putLong("optimize_battery_saver", System.currentTimeMillis() - 47 * 3600_000L);
        PopularToolsActivity again = open("ACTION_BATTERY_HANDLER");
        settle(3000);
        assertEquals(app().getString(R.string.battery_was_optimized), text(tool(again).getView(), R.id.text_num_of_app));
    }

    @Test
    public void gameBoosterFindsGamesPicksRemovesAndSpeedsUp() {
        installApp(GAME, "Game", true);
        installApp(CHAT, "Chat", false);
        installApp(MAPS, "Maps", false);
        PopularToolsActivity a = open("");
        tool(a).getView().findViewById(R.id.ll_speed_up_game).performClick();
        settle(1000);
        GameBoosterHomeFragment booster = (GameBoosterHomeFragment) tool(a);
        // The first visit stores only the app installed with the game category.
        assertEquals(Collections.singletonList(GAME), PrefsManager.getStringList(app(), GAMES));
        assertFalse(prefs().getBoolean("com.dallavan.KEY_GAME_BOOSTER_FIRST", true));

        // The slot after the games opens the picker; ticking a row stores the package.
        RecyclerView grid = booster.getView().findViewById(R.id.recycler_game_booster);
        // Back before the picker's list has loaded.
        grid.getChildAt(1).performClick();
        // Runs the picker transaction at once, so back pops the picker before its list has loaded.
        a.getSupportFragmentManager().executePendingTransactions();
        a.onBackPressed();
        a.getSupportFragmentManager().executePendingTransactions();
        settle(500);
        // The same booster instance is back on top, not a new one.
        assertSame(booster, tool(a));
        grid.getChildAt(1).performClick();
        settle(1000);
        View picker = tool(a).getView();
        RecyclerView rows = picker.findViewById(R.id.recycler_game_booster);
        // findContainingItemView turns the label found by withText into its row, and clicking the
        // row ticks that app.
        rows.findContainingItemView(withText(picker, "Chat")).performClick();
        rows.findContainingItemView(withText(picker, "Maps")).performClick();
        // Ticked packages are appended after the game already stored, in click order.
        assertEquals(Arrays.asList(GAME, CHAT, MAPS), PrefsManager.getStringList(app(), GAMES));
        a.onBackPressed();
        settle(500);
        // Three games plus the slot that opens the picker.
        assertEquals(4, grid.getAdapter().getItemCount());

        // Edit mode: a long press, then the close marks remove the games, two within a second.
        grid.getChildAt(0).performLongClick();
        idle(100);
        // With frames paused, child 1 still holds Chat at the second click, so Game and Chat are
        // removed and only Maps is left.
        ShadowChoreographer.setPaused(true);
        grid.getChildAt(0).findViewById(R.id.ic_close).performClick();
        // 900 ms keeps the second removal within a second of the first.
        idle(900);
        grid.getChildAt(1).findViewById(R.id.ic_close).performClick();
        ShadowChoreographer.setPaused(false);
        settle(1500);
        assertEquals(Collections.singletonList(MAPS), PrefsManager.getStringList(app(), GAMES));

        // Speed-up stores the current game list as the boosted list and shows the result.
        booster.getView().findViewById(R.id.btn_speed_up).performClick();
        settle(500);
        assertTrue(tool(a) instanceof SpeedUpResultFragment);
        assertEquals(Collections.singletonList(MAPS), PrefsManager.getStringList(app(), "com.dallavan.KEY_LIST_GAME_BOOSTED"));
    }

    @Test
    public void speedUpRefusesAnEmptyListAndTheSameGamesWithin2Hours() {
        PopularToolsActivity a = open("");
        tool(a).getView().findViewById(R.id.ll_speed_up_game).performClick();
        settle(500);
        // With no games stored, speed-up shows the choose_game toast and stays on the booster.
        tool(a).getView().findViewById(R.id.btn_speed_up).performClick();
        assertEquals(app().getString(R.string.choose_game), toast());
        assertTrue(tool(a) instanceof GameBoosterHomeFragment);

        installApp(GAME, "Game", true);
        List<String> games = Collections.singletonList(GAME);
        PrefsManager.putStringList(app(), GAMES, games);
        // The boosted list equals the current list and was boosted one hour ago, inside the 2-hour
        // window, so speed-up refuses with has_maximum_speed.
        PrefsManager.putStringList(app(), "com.dallavan.KEY_LIST_GAME_BOOSTED", games);
        prefs().putLong("com.dallavan.KEY_TIME_BOOSTER_GAME", System.currentTimeMillis() - 3600_000L);
        a = open("");
        tool(a).getView().findViewById(R.id.ll_speed_up_game).performClick();
        settle(500);
        tool(a).getView().findViewById(R.id.btn_speed_up).performClick();
        assertEquals(app().getString(R.string.has_maximum_speed), toast());

        // Three hours ago is outside the window, so the same list may be boosted again.
        prefs().putLong("com.dallavan.KEY_TIME_BOOSTER_GAME", System.currentTimeMillis() - 3 * 3600_000L);
        ActivityController<PopularToolsActivity> c = start("");
        a = c.get();
        tool(a).getView().findViewById(R.id.ll_speed_up_game).performClick();
        settle(500);
        tool(a).getView().findViewById(R.id.btn_speed_up).performClick();
        idle(100);
        assertTrue(tool(a) instanceof SpeedUpResultFragment);
        // The activity closes during the animation: the result does not come to the closed screen.
        c.pause().stop().destroy();
        settle(2000);
    }

    /**
     * Reads text_message from the toast's own view, so it works only for toasts built with a view
     * that has that id.
     */
    private static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text_message)).getText().toString();
    }

    @Test
    public void fileScanWalksTheMediaFilesAndShowsTheResultFor6Hours() {
        // Set before the provider is registered, since every query reads this static list.
        FilesProvider.paths = Arrays.asList("/sdcard/DCIM/a.jpg", "/sdcard/Music/b.mp3");
        // Registered under the "media" authority, so the app's MediaStore queries reach
        // FilesProvider.
        Robolectric.setupContentProvider(FilesProvider.class, "media");
        PopularToolsActivity a = open("");
        tool(a).getView().findViewById(R.id.ll_scan_file).performClick();
        // The menu asks for the storage permission, and the grant opens the scan.
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        // Grants the permission in the shadow, then delivers the result by hand, because the
        // request is not answered by itself.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        settle(1000);
        View scan = tool(a).getView();
        assertTrue(tool(a) instanceof ScanFileFragment);
        // The path text stays visible while the scan walks the files.
        assertEquals(View.VISIBLE, scan.findViewById(R.id.txt_path_file).getVisibility());
        // Twenty seconds lets the scan walk both files and show the result panel.
        settle(20000);
        assertEquals(View.VISIBLE, scan.findViewById(R.id.lnner).getVisibility());
        // Two rows from the provider give the "2" file count.
        assertEquals("2 " + app().getString(R.string.file), text(scan, R.id.txt_file_sum));
        long scanned = prefs().getLong("com.dallavan.KEY_TIME_SCAN_FILE", 0);
        // The scan stored its time within the last minute.
        assertTrue(System.currentTimeMillis() - scanned < 60_000);

        // Five hours ago is inside the 6-hour window, so the scan screen shows the result at once
        // and hides the path text.
        prefs().putLong("com.dallavan.KEY_TIME_SCAN_FILE", System.currentTimeMillis() - 5 * 3600_000L);
        a = open("");
        tool(a).getView().findViewById(R.id.ll_scan_file).performClick();
        settle(500);
        assertEquals(View.GONE, tool(a).getView().findViewById(R.id.txt_path_file).getVisibility());
        assertEquals(View.VISIBLE, tool(a).getView().findViewById(R.id.lnner).getVisibility());

        // Back as a new scan reaches 100%: the delayed result does not outlive the screen.
        prefs().putLong("com.dallavan.KEY_TIME_SCAN_FILE", 0);
        // A stored time of 0 is outside the window, so this visit runs a new scan.
        a = open("");
        tool(a).getView().findViewById(R.id.ll_scan_file).performClick();
        settle(500);
        View rescan = tool(a).getView();
        while (!text(rescan, R.id.text_percent).equals("100")) {
            idle(100);
        }
        a.onBackPressed();
        settle(4000);
        assertTrue(tool(a) instanceof PopularToolsFragment);

        // Back while the media query runs: no scan goes on behind the menu.
        tool(a).getView().findViewById(R.id.ll_scan_file).performClick();
        // Adds the scan fragment at once, so back removes it while the media query is still
        // running.
        a.getSupportFragmentManager().executePendingTransactions();
        a.onBackPressed();
        a.getSupportFragmentManager().executePendingTransactions();
        // Twelve seconds for any scan that was left running; the menu must still be on top
        // afterwards.
        settle(12000);
        assertTrue(tool(a) instanceof PopularToolsFragment);

        // The finished screen closed within its first 2 seconds.
        ScanFinishedFragment finished = new ScanFinishedFragment();
        // Adds the finished screen by hand with a back-stack entry, so back can pop it before its
        // first two seconds are over.
        a.getSupportFragmentManager().beginTransaction().add(R.id.container_view, finished).addToBackStack(null).commit();
        idle(100);
        a.onBackPressed();
        settle(3000);
        assertFalse(finished.isAdded());
    }

    /** MediaStore's files table with the given paths. */
    public static class FilesProvider extends ContentProvider {
        /**
         * Read on every query; it must be set first, since a null list makes query throw.
         */
        static List<String> paths;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Each path fills a one-value row, so the projection must have exactly one column:
            // MatrixCursor.addRow rejects rows whose length differs from the column count.
            // Selection, arguments and sort order are ignored, so every query returns all paths.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (String path : paths) {
                cursor.addRow(new Object[]{path});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * The provider is read-only: inserts, deletes and updates change nothing.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
