/*
 * Hosts the photo vault screens in one container: it starts on the folder list, puts an unlock
 * fragment on top at every resume, and routes the back key by which fragment is current. The vault
 * database helper is fetched once and handed to fragments through getVaultDatabase. An
 * interstitial ad is loaded at creation without auto show and is shown only when back leaves the
 * activity.
 * Lifecycle hooks also flip the app lock's done-open flag on each stop and write "0" to
 * key_use_last_time on destroy.
 */
package com.dallavan.superapplocker.photovault;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import applock.cleaner.application.lock.R;

import com.dallavan.core.InterstitialAd;
import com.dallavan.superapplocker.applock.AppLockSettings;
import com.dallavan.superapplocker.applock.preview.UnlockFragment;
import com.dallavan.superapplocker.adapter2.HiddenFileAdapter;
import com.dallavan.superapplocker.base.BaseActivity;
import com.dallavan.superapplocker.photovault.folders.FolderListFragment;
import com.dallavan.superapplocker.photovault.folders.HiddenFilesFragment;
import com.dallavan.superapplocker.util.AppConstants;
import com.dallavan.superapplocker.util.AppUtils;
import com.dallavan.superapplocker.util.PrefsManager;

public class PhotoVaultActivity extends BaseActivity {

    private PhotoVaultDatabase vaultDatabase;
    private InterstitialAd adController;
    /**
     * Static reference to the most recently created instance, set in onCreate and cleared when
     * that instance is destroyed.
     */
    public static Activity instance;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_vault);
        vaultDatabase = PhotoVaultDatabase.getInstance(this);
        getSupportFragmentManager().beginTransaction().replace(R.id.vault_content_view, new FolderListFragment()).commit();

        AppConstants.initScreenWidth(this);

        instance = this;

        PrefsManager.getInstance().putBoolean("com.dallavan.CLICK_FIRST_PHOTO_VAULT", true);

        adController = InterstitialAd.with(this).setAutoShow(false)
                .setAdUnitId(getString(R.string.admob_full_id));
        adController.load();
    }

    @Override
    protected void onResume() {
        // Runs before super.onResume so the unlock screen is already added when the activity
        // becomes visible after a return from the background.
        showLockFragmentIfNeeded();
        super.onResume();
    }

    // puts the unlock screen on top unless it is already showing
    private void showLockFragmentIfNeeded() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.vault_content_view);
        // Because addFragment adds rather than replaces, the unlock fragment is the one found on
        // top; the check stops repeated resumes from stacking several unlock screens.
        if (!(fragment instanceof UnlockFragment)) {
            addFragment(R.id.vault_content_view, UnlockFragment.newInstance(0, new UnlockFragment.LockStateListener() {
                @Override
                public void onUnlocked() {

                }

                @Override
                public void onCancelled() {

                }
            }));
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Each stop inverts the flag: true becomes false and false becomes true.
        if (AppLockSettings.isDoneOpenApp(getApplicationContext())) {
            AppLockSettings.setDoneOpenApp(false, this);
        } else {
            AppLockSettings.setDoneOpenApp(true, this);
        }
    }

    @Override
    protected void onDestroy() {
        PrefsManager.getInstance().putString("key_use_last_time", "0");
        if (instance == this)
            instance = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.vault_content_view);
        if (currentFragment == null) {
            return;
        }
        // Pressing back on the unlock screen exits the vault rather than popping the lock off the
        // back stack, so content is never revealed without unlocking.
        if (currentFragment instanceof UnlockFragment) {
            if (adController != null) {
                adController.show();
            }
            finish();

        } else if (currentFragment instanceof FolderListFragment) {
            // An open floating menu absorbs the first back press; only a second press leaves the
            // activity.
            if (((FolderListFragment) currentFragment).getFabMenu().isOpened()) {
                ((FolderListFragment) currentFragment).getFabMenu().close(true);
            } else {
                if (adController != null) {
                    adController.show();
                }
                finish();
            }

        } else if (currentFragment instanceof HiddenFilesFragment) {
            // Back is handled in priority order: leave selection mode, then close the floating
            // menu, then return to the folder list.
            if (HiddenFileAdapter.selectionMode) {
                ((HiddenFilesFragment) currentFragment).exitEditMode();
            } else {
                if (((HiddenFilesFragment) currentFragment).getFabMenu().isOpened()) {
                    ((HiddenFilesFragment) currentFragment).getFabMenu().close(true);
                } else {
                    // useAlternateBack is one-shot: it is reset before the replacement, so only
                    // the next back press uses mode 1 and later ones use mode 0.
                    if (AppConstants.useAlternateBack) {
                        AppConstants.useAlternateBack = false;
                        AppUtils.replaceFragment(getSupportFragmentManager(), FolderListFragment.newInstance(), 1, true);
                    } else {
                        AppUtils.replaceFragment(getSupportFragmentManager(), FolderListFragment.newInstance(), 0, true);
                    }
                }
            }

        } else
            //normal back behaviour
            super.onBackPressed();
    }

    /**
     * Adds the fragment over the current one and records it on the back stack under its simple
     * class name; commitAllowingStateLoss lets the commit run even after the activity state has
     * been saved.
     */
    public void addFragment(@IdRes int containerViewId, Fragment fragment) {
        getSupportFragmentManager()
                .beginTransaction()
                .add(containerViewId, fragment)
                .addToBackStack(fragment.getClass().getSimpleName())
                .commitAllowingStateLoss();
    }

    public PhotoVaultDatabase getVaultDatabase() {
        return vaultDatabase;
    }

}
