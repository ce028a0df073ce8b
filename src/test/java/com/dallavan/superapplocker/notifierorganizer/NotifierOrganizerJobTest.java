/*
 * Drives the notification organizer under Robolectric through three jobs: onboarding that sends
 * the user to the listener settings, the filter by which NLService decides what goes into its
 * static notifications list and whether to post the summary with id 102, and the organizer screen
 * that lists, opens, excludes and cleans captures. A fresh NLService is built before each test,
 * and the tests call its onNotificationPosted directly. posted() builds each StatusBarNotification
 * with a chosen package, age, ongoing flag and content intent, so that each filter case can be hit
 * on its own.
 */
package com.dallavan.superapplocker.notifierorganizer;

import static com.dallavan.superapplocker.populartools.ToolsTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import applock.cleaner.application.lock.R;

import com.dallavan.superapplocker.notifierorganizer.fragment.ClearedNotifyFragment;
import com.dallavan.superapplocker.notifierorganizer.fragment.NotifierPermissionFragment;
import com.dallavan.superapplocker.notifierorganizer.fragment.NotifyOrganizerFragment;
import com.dallavan.superapplocker.notifierorganizer.service.NLService;
import com.dallavan.superapplocker.util.PrefsManager;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The notification organizer: onboarding, capture by NLService, listing, cleaning. */
@RunWith(RobolectricTestRunner.class)
public class NotifierOrganizerJobTest {
    /**
     * Third-party package used as the source in every test; the organizer test installs it with
     * the label "Chat".
     */
    static final String CHAT = "com.example.chat";
    /**
     * Preference key for the organizer's on state; the tests set it to skip onboarding, and
     * clearing it stops capture.
     */
    static final String FLAG = "com.dallavan.superapplocker_KEY_STATES_NOTIFIER_ORGANIZER";
    private NLService service;

    @Before
    public void setUp() {
        reset();
        // Tests call the callbacks of this instance themselves, so no listener binding by the
        // system is involved.
        service = Robolectric.setupService(NLService.class);
    }

    /**
     * The post time is now minus age. With 31 * 60_000 the notification is 31 minutes old and is
     * dropped, while 60_000 (one minute) is kept, so the service's age limit lies between the two.
     */
    private static StatusBarNotification posted(String pkg, String title, boolean ongoing, boolean withIntent, long age) {
        Context app = app();
        // Every capture carries the text "text", which the organizer test looks up in the list.
        Notification.Builder b = new Notification.Builder(app, "c").setContentTitle(title).setContentText("text")
                .setOngoing(ongoing);
        if (withIntent) {
            // Only these notifications get a content intent, here one that opens
            // NotifierOrganizerActivity; the filter test shows that a notification without one is
            // not captured.
            b.setContentIntent(PendingIntent.getActivity(app, 0, new Intent(app, NotifierOrganizerActivity.class),
                    PendingIntent.FLAG_IMMUTABLE));
        }
        return new StatusBarNotification(pkg, pkg, 7, null, 0, 0, b.build(), Process.myUserHandle(), null,
                System.currentTimeMillis() - age);
    }

    private static NotificationManager nm() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static void grantListenerAccess() {
        // Written as "package/class", the form this setting uses, so the app sees its listener as
        // enabled.
        Settings.Secure.putString(app().getContentResolver(), "enabled_notification_listeners",
                app().getPackageName() + "/" + NLService.class.getName());
    }

    @Test
    public void onboardingAsksForAccessAndThenOpensTheOrganizer() {
        NotifierOrganizerActivity a = Robolectric.buildActivity(NotifierOrganizerActivity.class).setup().get();
        idle(100);
        assertTrue(top(a, R.id.container_view) instanceof NotifierPermissionFragment);
        settle(6500);
        a.findViewById(R.id.btn_oke).performClick();
        // The button starts the listener settings for a result, so the result can be fed back once
        // access has been granted.
        Intent settings = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", settings.getAction());

        grantListenerAccess();
        // Access is granted before the result arrives; the activity then sets FLAG and swaps in
        // NotifyOrganizerFragment.
        shadowOf(a).receiveResult(settings, Activity.RESULT_OK, null);
        idle(500);
        assertTrue(prefs().getBoolean(FLAG, false));
        assertTrue(top(a, R.id.container_view) instanceof NotifyOrganizerFragment);
    }

    @Test
    public void keepsOnlyFittingNotificationsAndPostsTheSummary() {
        prefs().putBoolean(FLAG, true);
        PrefsManager.putStringList(app(), "com.dallavan.KEY_PUT_LIST_PACKAGE", Collections.singletonList("com.example.muted"));
        // Each of these five fails exactly one rule: ongoing, posted by this app, too old, package
        // excluded, or no content intent.
        service.onNotificationPosted(posted(CHAT, "ongoing", true, true, 0));
        service.onNotificationPosted(posted(app().getPackageName(), "own", false, true, 0));
        service.onNotificationPosted(posted(CHAT, "old", false, true, 31 * 60_000L));
        service.onNotificationPosted(posted("com.example.muted", "muted", false, true, 0));
        service.onNotificationPosted(posted(CHAT, "no intent", false, false, 0));
        assertTrue(NLService.notifications.isEmpty());
        assertNull(shadowOf(nm()).getNotification(102));

        // One minute old and otherwise plain, so it is captured, and the summary notification 102
        // appears.
        service.onNotificationPosted(posted(CHAT, "Hello", false, true, 60_000L));
        assertEquals(1, NLService.notifications.size());
        assertEquals("Hello", NLService.notifications.get(0).getTitle());
        Notification summary = shadowOf(nm()).getNotification(102);
        assertEquals(NotifierOrganizerActivity.class.getName(),
                shadowOf(summary.contentIntent).getSavedIntent().getComponent().getClassName());

        prefs().putBoolean(FLAG, false);
        service.onNotificationPosted(posted(CHAT, "off", false, true, 0));
        assertEquals(1, NLService.notifications.size());
    }

    @Test
    public void organizerListsOpensCleansAndEditsTheExcludedApps() {
        installApp(CHAT, "Chat", false);
        grantListenerAccess();
        prefs().putBoolean(FLAG, true);
        ActivityController<NotifierOrganizerActivity> c = Robolectric.buildActivity(NotifierOrganizerActivity.class).setup();
        NotifierOrganizerActivity a = c.get();
        idle(100);
        RecyclerView list = a.findViewById(R.id.recycler_notify);
        // The clean button stays hidden while nothing is captured.
        assertEquals(View.GONE, a.findViewById(R.id.btn_clean_notify).getVisibility());

        // A new capture refreshes the open list through the service's broadcast.
        service.onNotificationPosted(posted(CHAT, "First", false, true, 0));
        StatusBarNotification second = posted(CHAT, "Second", false, true, 0);
        // Without EXTRA_TEXT the row hides its text view, which the row-reuse check below depends
        // on.
        second.getNotification().extras.remove(Notification.EXTRA_TEXT);
        service.onNotificationPosted(second);
        idle(100);
        assertEquals(2, list.getChildCount());
        // Opening a row fires its content intent and drops that capture, leaving one.
        list.findContainingItemView(withText(list, "Second")).performClick();
        assertEquals(NotifierOrganizerActivity.class.getName(),
                shadowOf(a.getApplication()).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, NLService.notifications.size());
        // The row that hid Second's missing text shows First's.
        idle(100);
        assertEquals(View.VISIBLE, withText(list, "text").getVisibility());

        // The exclusion list keeps package names, which NLService compares.
        RecyclerView apps = a.findViewById(R.id.recycler_app);
        // Ticking the app's box stores its package name, not the label "Chat".
        apps.findContainingItemView(withText(apps, "Chat")).findViewById(R.id.checkbox_item).performClick();
        assertEquals(Collections.singletonList(CHAT), PrefsManager.getStringList(app(), "com.dallavan.KEY_PUT_LIST_PACKAGE"));
        // Excluded now, so this capture is refused and the count stays at one.
        service.onNotificationPosted(posted(CHAT, "Muted", false, true, 0));
        assertEquals(1, NLService.notifications.size());

        // Cleaning shows the count it removed, empties the list and cancels summary 102.
        a.findViewById(R.id.btn_clean_notify).performClick();
        idle(500);
        assertTrue(top(a, R.id.container_view) instanceof ClearedNotifyFragment);
        assertEquals("1 " + a.getString(R.string.notification_s), text(a.getWindow().getDecorView(), R.id.txt_content));
        assertTrue(NLService.notifications.isEmpty());
        assertNull(shadowOf(nm()).getNotification(102));

        // Left before the ad's turn: nothing runs for the closed screen.
        a.onBackPressed();
        c.pause().stop().destroy();
        // Time passes after destroy so that any delayed task runs; the test passes only if none of
        // them fail.
        idle(2500);
    }
}
