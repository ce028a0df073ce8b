/*
 * Screen with a single fragment container. It picks the fragment to show there and hands back
 * presses to that fragment. The organizer fragment appears only when notification-listener access
 * is on and a stored preference flag is true.
 */
package com.dallavan.superapplocker.notifierorganizer;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import applock.cleaner.application.lock.R;

import com.dallavan.superapplocker.base.BaseActivity;
import com.dallavan.superapplocker.base.BaseFragment;
import com.dallavan.superapplocker.notifierorganizer.fragment.NotifierPermissionFragment;
import com.dallavan.superapplocker.notifierorganizer.fragment.NotifyOrganizerFragment;
import com.dallavan.superapplocker.util.PrefsManager;

public class NotifierOrganizerActivity extends BaseActivity {

    /**
     * Secure-settings entry that lists the components granted notification-listener access.
     */
    private static final String NOTIFICATION_LISTENERS_KEY = "enabled_notification_listeners";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container);

        // Three cases: access off shows the permission fragment; access on with the flag false
        // also shows it; only access on with the flag true shows the organizer. Using replace
        // keeps one fragment in container_view.
        if (!isNotificationListenerEnabled()) {
            getSupportFragmentManager().beginTransaction().replace(R.id.container_view, new NotifierPermissionFragment()).commit();
        } else {
            // The flag defaults to false, so the permission fragment also shows when access is on
            // but the flag was never stored.
            if (PrefsManager.getInstance().getBoolean("com.dallavan.superapplocker_KEY_STATES_NOTIFIER_ORGANIZER", false)) {
                getSupportFragmentManager().beginTransaction().replace(R.id.container_view, new NotifyOrganizerFragment()).commit();
            } else {
                getSupportFragmentManager().beginTransaction().replace(R.id.container_view, new NotifierPermissionFragment()).commit();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // A BaseFragment in the container handles back on its own and super is skipped; any other
        // fragment, or none, gets default back handling.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container_view);
        if (fragment instanceof BaseFragment) {
            ((BaseFragment) fragment).onBackPressed();
        } else {
            super.onBackPressed();
        }
    }
}
