/*
 * Walks the lock settings from SettingActivity and from the phone lock-screen service.
 * openSetPassword opens Settings, passes the unlock step it puts first (a passcode in lock mode
 * 10, otherwise the pattern 0-1-2-4) and lands on SetPasswordFragment. From there, click and
 * current drive the fragment stack one step at a time, letting transactions run before each check.
 * The tests cover mode switching, passcode and pattern changes, the style chooser, pattern
 * display, picture keys and shapes, the background picker with its live preview, and
 * LockScreenService's show, call, date and slide behaviour. setUp saves "1234" as the passcode so
 * the unlock step has a value to match.
 */
package com.dallavan.superapplocker.applock;

import static com.dallavan.superapplocker.applock.LockTestSupport.app;
import static com.dallavan.superapplocker.applock.LockTestSupport.draw;
import static com.dallavan.superapplocker.applock.LockTestSupport.idle;
import static com.dallavan.superapplocker.applock.LockTestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import applock.cleaner.application.lock.R;

import com.dallavan.superapplocker.applock.changepattern.BaseChangePatternFragment;
import com.dallavan.superapplocker.applock.preview.AppLockPreviewFragment;
import com.dallavan.superapplocker.applock.preview.LockStyleFragment;
import com.dallavan.superapplocker.applock.preview.PatternPictureFragment;
import com.dallavan.superapplocker.applock.preview.PictureChangeFragment;
import com.dallavan.superapplocker.applock.preview.PicturePasscodeFragment;
import com.dallavan.superapplocker.applock.preview.SetPasswordFragment;
import com.dallavan.superapplocker.base.fragment.PasswordFragment;
import com.dallavan.superapplocker.home.SettingActivity;
import com.dallavan.superapplocker.service.LockScreenService;

import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/** The lock-settings jobs, each from Settings or the lock-screen switch. */
@RunWith(RobolectricTestRunner.class)
public class LockSettingsJobsTest {
    /**
     * The SettingActivity in use; the key-picture test reads the recreated activity through
     * controller instead.
     */
    SettingActivity activity;
    ActivityController<SettingActivity> controller;

    @Before
    public void setUp() {
        // AsyncTasks run inline, so lists loaded in the background are filled before the test
        // reads them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowSettings.setCanDrawOverlays(true);
        AppLockSettings.savePasscode("1234", app());
    }

    Fragment current() {
        // Lets pending fragment transactions and posted work run before the top fragment in
        // container_view is read.
        idle(100);
        return activity.getSupportFragmentManager().findFragmentById(R.id.container_view);
    }

    View currentView() {
        return current().getView();
    }

    /** Settings > set password, past the unlock screen it puts first. */
    void openSetPassword(String secret) {
        controller = Robolectric.buildActivity(SettingActivity.class).setup();
        activity = controller.get();
        activity.findViewById(R.id.setPass_btn).performClick();
        // Lock mode 10 asks for a passcode; any other mode is met with the pattern 0-1-2-4, which
        // the pattern tests store first.
        if (AppLockSettings.getLockMode(app()) == 10) {
            type(currentView(), secret);
        } else {
            draw(currentView(), 0, 1, 2, 4);
        }
        assertTrue(current() instanceof SetPasswordFragment);
    }

    void click(int id) {
        currentView().findViewById(id).performClick();
        idle(100);
    }

    @Test
    public void switchingModeAsksForNewSecretAndChangesModeOnlyOnSuccess() {
        // The mode switch is only stored once the new secret has been entered and confirmed.
        openSetPassword("1234");
        click(R.id.viewModern);
        assertTrue(current() instanceof BaseChangePatternFragment);
        // Leaving the new-pattern screen by going back keeps passcode mode.
        activity.getSupportFragmentManager().popBackStack();
        assertEquals(10, AppLockSettings.getLockMode(app()));
        click(R.id.viewModern);
        // The pattern is drawn twice, as new and as confirmation, and is then stored as the cell
        // string "0124".
        draw(currentView(), 0, 1, 2, 4);
        draw(currentView(), 0, 1, 2, 4);
        assertEquals(20, AppLockSettings.getLockMode(app()));
        assertEquals("0124", AppLockSettings.getPattern(app()));
        assertTrue(current() instanceof SetPasswordFragment);
        click(R.id.viewClassic);
        // Switching back to classic asks for a new passcode, entered twice, before mode 10 is
        // stored.
        assertTrue(current() instanceof PasswordFragment);
        type(currentView(), "4321");
        type(currentView(), "4321");
        assertEquals(10, AppLockSettings.getLockMode(app()));
        assertEquals("4321", AppLockSettings.getPasscode(app()));
    }

    @Test
    public void changePasscodeTakesOldNewConfirmInEveryStyle() {
        // The passcode is reset on each pass, since the previous pass changed it to 5678.
        for (int style = 1; style <= 6; style++) {
            AppLockSettings.savePasscode("1234", app());
            AppLockSettings.setPasscodeStyle(style, app());
            openSetPassword("1234");
            click(R.id.viewChangePass);
            View v = currentView();
            // While the old passcode is wrong, each entry is treated as another try at the old
            // one: 9999, 5678 and 5678 are all rejected and nothing changes.
            type(v, "9999");
            type(v, "5678");
            type(v, "5678");
            assertEquals("style " + style, "1234", AppLockSettings.getPasscode(app()));
            type(v, "1234");
            type(v, "5678");
            // A confirmation that differs (5679) is refused, and the next two entries are taken as
            // new passcode and confirmation.
            type(v, "5679");
            type(v, "5678");
            type(v, "5678");
            assertEquals("style " + style, "5678", AppLockSettings.getPasscode(app()));
            assertTrue(current() instanceof SetPasswordFragment);
        }
    }

    @Test
    public void changePatternTakesOldNewConfirmInBothStyles() {
        AppLockSettings.setLockMode(20, app());
        for (int style = 1; style <= 2; style++) {
            AppLockSettings.setPattern("0124", app());
            AppLockSettings.setPatternStyle(style, app());
            // A null secret is never typed, because openSetPassword draws a pattern when the mode
            // is not 10.
            openSetPassword(null);
            click(R.id.viewChangePass);
            View v = currentView();
            // The wrong old pattern 3-4-5 keeps the flow at the old-pattern step, and the two
            // 6-7-8 strokes after it are rejected the same way.
            draw(v, 3, 4, 5);
            draw(v, 6, 7, 8);
            draw(v, 6, 7, 8);
            assertEquals("0124", AppLockSettings.getPattern(app()));
            draw(v, 0, 1, 2, 4);
            draw(v, 6, 7, 8);
            draw(v, 6, 7, 8);
            // Once 0-1-2-4 passes as the old pattern, 6-7-8 drawn twice is stored as "678".
            assertEquals("style " + style, "678", AppLockSettings.getPattern(app()));
        }
    }

    @Test
    public void styleChooserStoresTappedStyleAndMovesCheck() {
        openSetPassword("1234");
        click(R.id.viewStylePass);
        // The chooser sits in set_pass_view inside the set-password screen, not in container_view.
        Fragment chooser = activity.getSupportFragmentManager().findFragmentById(R.id.set_pass_view);
        assertTrue(chooser instanceof LockStyleFragment);
        RecyclerView list = chooser.getView().findViewById(R.id.listStyleLock);
        // Detached lists create no rows, so a measure and a large layout make the RecyclerView
        // bind its first items.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        list.getChildAt(0).performClick();
        idle(100);
        // Laid out again so the rows rebind and show the moved check mark.
        list.layout(0, 0, 1000, 4000);
        // Tapping row 0 stores style 1.
        assertEquals(1, AppLockSettings.getPasscodeStyle(app()));
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.ivCheckLock).getVisibility());
        assertEquals(View.INVISIBLE, list.getChildAt(2).findViewById(R.id.ivCheckLock).getVisibility());
    }

    @Test
    public void displayPatternSwitchIsStored() {
        AppLockSettings.setLockMode(20, app());
        AppLockSettings.setPattern("0124", app());
        openSetPassword(null);
        click(R.id.viewDisplayPattern);
        assertTrue(AppLockSettings.isPatternDisplayed(app()));
        click(R.id.viewDisplayPattern);
        assertFalse(AppLockSettings.isPatternDisplayed(app()));
    }

    @Test
    public void pictureKeypadShapeIsStoredAsKeyShapeNotBackground() {
        AppLockSettings.setPasscodeStyle(2, app());
        // Storage is granted up front so the picture screen opens straight away without a
        // permission request.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        openSetPassword("1234");
        click(R.id.viewChangePicture);
        PicturePasscodeFragment f = (PicturePasscodeFragment) current();
        f.onOptionsItemSelected(new RoboMenuItem(R.id.action_shape));
        idle(100);
        View shape = new View(app());
        shape.setTag(7);
        // The shape sheet's click handler reads the shape number from the tapped view's tag, so a
        // bare View tagged 7 is enough.
        f.onClick(shape);
        assertEquals(7, AppLockSettings.getMaskType(app()));
        // Picking a key shape leaves the background index at its default of 0.
        assertEquals(0, AppLockSettings.getBackgroundIndex(app()));
        // Pressing a key on the picture keypad opens a chooser for that key's image.
        type(f.getView(), "3");
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, pick.getAction());
    }

    @Test
    public void patternPictureCellTapPicksImageAndShapeIsStored() {
        AppLockSettings.setLockMode(20, app());
        AppLockSettings.setPattern("0124", app());
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        openSetPassword(null);
        click(R.id.viewChangePicture);
        PatternPictureFragment f = (PatternPictureFragment) current();
        View shape = new View(app());
        shape.setTag(9);
        // As in the keypad test, the shape number comes from the tag of the clicked view.
        f.onClick(shape);
        assertEquals(9, AppLockSettings.getMaskType(app()));
        // Touching a single cell of the pattern preview opens the image chooser.
        draw(f.getView(), 4);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void keyPicturesChosenFromShapeSheetPersist() throws Exception {
        AppLockSettings.setPasscodeStyle(4, app());
        openSetPassword("1234");
        // Storage is asked for first; the grant opens the key picture screen.
        click(R.id.viewChangePicture);
        ShadowActivity.PermissionsRequest ask = shadowOf(activity).getLastRequestedPermission();
        shadowOf(app()).grantPermissions(ask.requestedPermissions);
        // Grant result 0 is PackageManager.PERMISSION_GRANTED.
        activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[]{0});
        PictureChangeFragment f = (PictureChangeFragment) current();
        // Pressing key 5 opens the shape sheet for that key.
        type(f.getView(), "5");
        // Turned while the shape sheet is open: a shape tapped in the new sheet is still kept.
        controller.recreate();
        idle(100);
        // After recreation the sheet is a new DialogFragment in the new activity's fragment
        // manager, found by type.
        DialogFragment sheet = (DialogFragment) controller.get().getSupportFragmentManager().getFragments().stream()
                .filter(d -> d instanceof DialogFragment).findFirst().get();
        RecyclerView shapes = sheet.getView().findViewById(R.id.recycler_view);
        shapes.measure(0, 0);
        shapes.layout(0, 0, 1000, 4000);
        // Row 12 of the sheet sets key 5's shape to 12.
        shapes.getChildAt(12).performClick();
        assertEquals(12, AppLockSettings.keyShapes[5]);
        // The sheet's target fragment is the recreated picture screen; the custom pictures are
        // deleted through it.
        f = (PictureChangeFragment) sheet.getTargetFragment();
        // Opening the asset fails the test if pad/a_12.png is missing.
        app().getAssets().open("pad/a_12.png").close();
        AppLockSettings.keyShapes[5] = 5;
        // Overwriting the in-memory array and reloading shows that shape 12 was stored, not only
        // held in memory.
        AppLockSettings.loadKeyShapes(app());
        assertEquals(12, AppLockSettings.keyShapes[5]);
        ReflectionHelpers.callInstanceMethod(f, "deleteCustomPictures");
        // Deleting custom pictures puts key 5 back to shape 5 and removes the "index_test"
        // preference.
        assertEquals(5, AppLockSettings.keyShapes[5]);
        assertNull(PreferenceManager.getDefaultSharedPreferences(app()).getString("index_test", null));
    }

    @Test
    public void backgroundTapIsStoredAndOpensWorkingPreview() {
        LockTestSupport.fingersWithoutSensor();
        activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        activity.findViewById(R.id.theme_btn).performClick();
        RecyclerView list = currentView().findViewById(R.id.list_theme);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 8000);
        // Only the image inside the fourth row takes the tap, and index 3 is stored.
        list.getChildAt(3).findViewById(R.id.image_content).performClick();
        assertEquals(3, AppLockSettings.getBackgroundIndex(app()));
        assertTrue(current() instanceof AppLockPreviewFragment);
        type(currentView(), "9999");
        // The preview works like a lock screen: a wrong passcode leaves it up and the right one
        // closes it.
        assertTrue(current() instanceof AppLockPreviewFragment);
        type(currentView(), "1234");
        assertFalse(current() instanceof AppLockPreviewFragment);
    }

    /**
     * A view counts as shown only while it is attached to the service's window manager.
     */
    static boolean shown(LockScreenService s, View lock) {
        ShadowWindowManagerImpl wm = Shadow.extract(s.getSystemService(Context.WINDOW_SERVICE));
        return wm.getViews().contains(lock);
    }

    @Test
    public void phoneLockScreenShowsOnScreenOffSlidesAwayAndYieldsToCalls() {
        Context c = app();
        // The battery status is broadcast as sticky before the service is created, so the service
        // can read it when it starts.
        c.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        ServiceController<LockScreenService> sc = Robolectric.buildService(LockScreenService.class).create();
        LockScreenService s = sc.get();
        c.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle(100);
        // The service may replace its lock view when it shows it again, so the field is re-read
        // after each screen-off and after the call ends.
        View lock = ReflectionHelpers.getField(s, "lockView");
        assertTrue(shown(s, lock));
        assertTrue(AppLockSettings.isLockScreenActive(c));

        TelephonyManager tm = (TelephonyManager) s.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
        idle(100);
        // A ringing call takes the lock view down; once the call is idle it is put back.
        assertFalse(shown(s, lock));
        TimeZone zone = TimeZone.getDefault();
        // The tz names use POSIX signs: Etc/GMT+12 is 12 h behind UTC and Etc/GMT-14 is 14 h
        // ahead.
        TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT+12"));
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        idle(100);
        lock = ReflectionHelpers.getField(s, "lockView");
        assertTrue(shown(s, lock));
        // Left up into the next day (a zone 26 h ahead), the date moves on when the screen comes on.
        TextView date = lock.findViewById(R.id.tv_date);
        String day = date.getText().toString();
        TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT-14"));
        c.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle(100);
        // The default time zone is restored at once so later tests are not affected.
        TimeZone.setDefault(zone);
        assertNotEquals(day, date.getText().toString());

        View slider = ReflectionHelpers.getField(s, "slideView");
        float w = c.getResources().getDisplayMetrics().widthPixels;
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 10, 0));
        // Sliding to 80% of the screen width unlocks; the lock view is gone and the active flag
        // cleared after a second.
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, w * 0.8f, 10, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, w * 0.8f, 10, 0));
        idle(1000);
        assertFalse(shown(s, lock));
        assertFalse(AppLockSettings.isLockScreenActive(c));

        // On the next lock screen a mere tap on the slider does not unlock.
        c.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle(100);
        lock = ReflectionHelpers.getField(s, "lockView");
        slider = ReflectionHelpers.getField(s, "slideView");
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 10, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 0, 10, 0));
        idle(1000);
        assertTrue(shown(s, lock));
        lock.findViewById(R.id.btn_call_app).performClick();
        // The call button starts the dialer and takes the lock view down.
        assertEquals(Intent.ACTION_DIAL, shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        assertFalse(shown(s, lock));
    }
}
