/*
 * Hosts SettingsFragment in the shared container layout and changes back navigation while an
 * UnlockFragment is showing.
 */
package com.dallavan.superapplocker.home;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import applock.cleaner.application.lock.R;

import com.dallavan.superapplocker.applock.preview.UnlockFragment;
import com.dallavan.superapplocker.base.BaseActivity;

public class SettingActivity extends BaseActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container_view, new SettingsFragment())
                .commit();
    }

    @Override
    public void onBackPressed() {
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.container_view);
        // With an UnlockFragment on top, back pops entries instead of finishing: two when at least
        // two exist, otherwise one. Example: with 3 entries, 2 are popped and 1 remains; with
        // none, nothing is popped and the activity stays open.
        if (current != null && current instanceof UnlockFragment){
            if (getSupportFragmentManager().getBackStackEntryCount() >= 2){
                getSupportFragmentManager().popBackStack();
            }
            getSupportFragmentManager().popBackStack();
        }else {
            super.onBackPressed();
        }
    }
}
