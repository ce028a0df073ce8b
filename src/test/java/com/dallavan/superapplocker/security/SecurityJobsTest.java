/*
 * Robolectric tests of SecurityActivity's scan and its 60-hour result window, of how ScanView
 * measures and draws its wedge, and of SecurityRisksActivity's risk count. The risks test stores
 * fresh times for the junk-files and security checks and grants usage access, leaving three risks.
 * It then opens each row's tool and runs the boost and battery tools to the end. A pause and
 * resume recount the risks, and the status bar color follows the count.
 */
package com.dallavan.superapplocker.security;

import static com.dallavan.superapplocker.populartools.ToolsTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import applock.cleaner.application.lock.R;

import com.dallavan.superapplocker.home.SecurityRisksActivity;
import com.dallavan.superapplocker.notifierorganizer.NotifierOrganizerActivity;
import com.dallavan.superapplocker.populartools.BatterySaverFragment;
import com.dallavan.superapplocker.populartools.CleanMasterActivity;
import com.dallavan.superapplocker.populartools.PhoneBoostFragment;
import com.dallavan.superapplocker.populartools.service.BatterySaverService;
import com.dallavan.superapplocker.populartools.service.PhoneBoostService;
import com.dallavan.superapplocker.security.scan.ScanFragment;
import com.dallavan.superapplocker.security.scan.ScanResultFragment;
import com.dallavan.superapplocker.security.view.ScanView;
import com.dallavan.superapplocker.util.ThemeResources;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Security scan and the security-risks summary. */
@RunWith(RobolectricTestRunner.class)
public class SecurityJobsTest {
    /**
     * One hour in milliseconds, for rewriting stored times.
     */
    static final long HOUR = 3600_000L;

    @Before
    public void setUp() {
        reset();
    }

    /**
     * Opens SecurityActivity in a fresh activity and idles 100 ms, so the fragment chosen from the
     * stored time is in place.
     */
    private static SecurityActivity scan() {
        SecurityActivity a = Robolectric.buildActivity(SecurityActivity.class).setup().get();
        idle(100);
        return a;
    }

    @Test
    public void scanRunsItsFiveItemsStoresTheTimeAndShowsTheResultFor60Hours() {
        // Recreated, as on rotation, the screen keeps its one scan.
        SecurityActivity a = Robolectric.buildActivity(SecurityActivity.class).setup().recreate().get();
        idle(100);
        // After recreate there is still exactly one fragment, so the screen does not stack a
        // second scan.
        assertEquals(1, a.getSupportFragmentManager().getFragments().size());
        assertTrue(top(a, R.id.container_view) instanceof ScanFragment);
        RecyclerView items = a.findViewById(R.id.recycler_problem);
        assertEquals(5, items.getAdapter().getItemCount());
        // Twenty-three seconds lets all five items scan and the result screen replace the scan.
        settle(23000);
        assertTrue(top(a, R.id.container_view) instanceof ScanResultFragment);
        assertTrue(System.currentTimeMillis() - prefs().getLong("com.dallavan.KEY_TIME_SECURITY", 0) < 60_000);

        // Fifty-nine hours is inside the 60-hour window, so the result shows at once; 61 hours is
        // outside it, so a new scan starts.
        prefs().putLong("com.dallavan.KEY_TIME_SECURITY", System.currentTimeMillis() - 59 * HOUR);
        assertTrue(top(scan(), R.id.container_view) instanceof ScanResultFragment);
        prefs().putLong("com.dallavan.KEY_TIME_SECURITY", System.currentTimeMillis() - 61 * HOUR);
        assertTrue(top(scan(), R.id.container_view) instanceof ScanFragment);
    }

    @Test
    public void scanWedgeIsHalfAsHighAsWideAndStaysClosedOnceStopped() {
        ScanView view = new ScanView(RuntimeEnvironment.getApplication());
        // Width is exactly 300 and height at most 1000; the view picks 150, half its width.
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        assertEquals(150, view.getMeasuredHeight());
        view.layout(0, 0, 300, 150);
        RectF wedge = new RectF();
        // The canvas records the bounds of each drawn path into wedge, so after every frame wedge
        // holds the last path's bounds.
        Canvas canvas = new Canvas(Bitmap.createBitmap(300, 150, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawPath(Path path, Paint paint) {
                path.computeBounds(wedge, true);
            }
        };
        view.setSpeed(7000);
        view.start();
        // Stop comes straight after start, so the frames below run the closing cycle.
        view.stop();
        // The cycle ends by frame 80; after it the closed wedge no longer changes.
        for (int frame = 0; frame < 100; frame++) view.draw(canvas);
        RectF closed = new RectF(wedge);
        for (int frame = 0; frame < 10; frame++) view.draw(canvas);
        assertEquals(closed, wedge);
    }

    /**
     * Scrolls first because findViewHolderForAdapterPosition returns null for a row that is not
     * laid out. Then it clicks the row's confirm button and idles 100 ms so the started activity
     * or fragment is recorded.
     */
    private static void clickRow(RecyclerView rows, int position) {
        rows.scrollToPosition(position);
        idle(100);
        rows.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.txt_button_confirm).performClick();
        idle(100);
    }

    @Test
    public void risksAreCountedRedFromThreeRowsOpenTheToolsAndRecountOnReturn() {
        long now = System.currentTimeMillis();
        // Both times are now, inside their windows, so junk files and the security scan are not
        // counted as risks.
        prefs().putLong("optimize_junk_files", now);
        prefs().putLong("com.dallavan.KEY_TIME_SECURITY", now);
        // Left: boost, battery and notification access.
        grantUsageAccess();
        bindable(PhoneBoostService.class);
        bindable(BatterySaverService.class);
        ActivityController<SecurityRisksActivity> c = Robolectric.buildActivity(SecurityRisksActivity.class).setup();
        SecurityRisksActivity a = c.get();
        // 600 ms lets the risk count and status bar color be set.
        idle(600);
        String three = "3 " + a.getString(R.string.privacy_issues_need_to_be_optimized);
        assertEquals(three, text(a.getWindow().getDecorView(), R.id.txt_privacy_issues));
        int red = ContextCompat.getColor(a, R.color.fbutton_color_alizarin);
        // With risks left, the status bar is the red alizarin color.
        assertEquals(red, a.getWindow().getStatusBarColor());

        RecyclerView rows = a.findViewById(R.id.recycler_privacy_clean);
        // Row 0 opens the security scan, row 4 the notifier organizer, row 3 the cleaner, and rows
        // 1 and 5 show boost and battery in the same screen.
        clickRow(rows, 0);
        assertEquals(SecurityActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        clickRow(rows, 4);
        assertEquals(NotifierOrganizerActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // Storage permissions are granted before row 3, so its click starts CleanMasterActivity
        // instead of asking for them.
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        clickRow(rows, 3);
        assertEquals(CleanMasterActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        clickRow(rows, 1);
        assertTrue(top(a, R.id.container_view) instanceof PhoneBoostFragment);
        // Six seconds lets the boost finish and store its time before back returns to the list.
        settle(6000);
        a.onBackPressed();
        idle(500);
        clickRow(rows, 5);
        assertTrue(top(a, R.id.container_view) instanceof BatterySaverFragment);
        settle(6000);
        a.onBackPressed();
        idle(500);

        // Both tools have run, so only notification access is left after the recount.
        c.pause().resume();
        // Pausing and resuming drives the recount, and the count drops from 3 to 1.
        assertEquals("1 " + a.getString(R.string.privacy_issues_need_to_be_optimized),
                text(a.getWindow().getDecorView(), R.id.txt_privacy_issues));
        // With the count at 1, the status bar takes the theme color instead of red.
        assertEquals(ContextCompat.getColor(a, ThemeResources.getThemeColor()), a.getWindow().getStatusBarColor());
    }
}
