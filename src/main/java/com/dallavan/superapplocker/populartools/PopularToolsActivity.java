/*
 * Hosts a PopularToolsFragment in one container and passes it the launching intent's action. It
 * also owns an interstitial loaded with showOnLoad off, so the ad appears only when
 * showInterstitialAd is called. Back presses go to the fragment's onBackPressed when it is a
 * BaseFragment.
 */
package com.dallavan.superapplocker.populartools;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import applock.cleaner.application.lock.R;

import com.dallavan.core.InterstitialAd;
import com.dallavan.superapplocker.base.BaseActivity;
import com.dallavan.superapplocker.base.BaseFragment;

public class PopularToolsActivity extends BaseActivity {

    private InterstitialAd adManager;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container);

        String action = getIntent().getAction();
        // A missing action becomes an empty string so the fragment always gets a non-null value
        // under its key.
        if (action == null)
            action = "";
        PopularToolsFragment fragment = new PopularToolsFragment();
        Bundle args = new Bundle();
        args.putString("com.dallavan.KEY_ACTION", action);
        fragment.setArguments(args);

        // replace together with addToBackStack puts even this first fragment on the back stack.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container_view, fragment)
                .addToBackStack(fragment.getClass().getSimpleName())
                .commit();

        adManager = InterstitialAd.with(this)
                .setShowOnLoad(false)
                .setAdUnitId(getString(R.string.admob_full_id));
        adManager.load();
    }

    public void showInterstitialAd() {
        if (adManager != null) {
            adManager.show();
        }
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container_view);
        // Default back handling runs only when the current fragment is not a BaseFragment.
        if (fragment instanceof BaseFragment) {
            ((BaseFragment) fragment).onBackPressed();
        } else {
            super.onBackPressed();
        }
    }
}
