/*
 * Shows the splash screen with links to the terms of service and privacy policy, and decides where
 * the app goes next. On a first run it waits for the start button, which saves a flag and opens
 * FistLockApp. Once that flag is set, later runs hide the start controls and move on by
 * themselves, counting launches in preferences. Early launches continue after a one-second delay,
 * and later ones wait for an interstitial ad to load or fail. launchNextScreen then opens
 * MainActivity when a password is saved and FistLockApp otherwise, and the splash finishes.
 */
package com.dallavan.superapplocker;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import applock.cleaner.application.lock.R;

import com.dallavan.superapplocker.applock.AppLockSettings;
import com.dallavan.superapplocker.applock.activity.FistLockApp;
import com.dallavan.superapplocker.base.BaseActivity;
import com.dallavan.superapplocker.home.PrivacyPolicyFragment;
import com.dallavan.superapplocker.util.PrefsManager;
import com.google.android.gms.ads.InterstitialAd;

public class SplashActivity extends BaseActivity implements View.OnClickListener {

    private TextView agreeTextView;
    private TextView andTextView;
    private InterstitialAd interstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ContextCompat.getColor(getApplicationContext(), R.color.bg_splash_color));
        }
        initState();
    }

    /**
     * Worked through the counter: with no saved value it reads 1 and stores 2, so stored values 1
     * through 4 each take the delayed path and are incremented. Once 5 is stored, that launch and
     * every later one take the ad path, since that branch no longer writes the counter.
     */
    protected void showAdOrLaunch() {

        int countLaunchApp = PrefsManager.getInstance().getInt("launch_app_count", 1);
        if (countLaunchApp < 5) {
            PrefsManager.getInstance().putInt("launch_app_count", countLaunchApp + 1);
            // The Handler is bound to the main thread's looper, so the next screen is started on
            // the UI thread one second later.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    launchNextScreen();
                    finish();
                }
            }, 1000);
        } else {

            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(getString(R.string.admob_full_id));
            com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
            interstitialAd.loadAd(adRequest);
            interstitialAd.setAdListener(new com.google.android.gms.ads.AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    // The next screen is started before the ad is shown, so the interstitial
                    // appears above it, and the splash finishes whether or not the ad is still
                    // loaded.
                    launchNextScreen();
                    if (interstitialAd.isLoaded()) {
                        interstitialAd.show();
                    }
                    finish();
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    // A failed load still continues to the next screen, so the splash does not
                    // stay open without an ad.
                    launchNextScreen();
                    finish();
                }
            });
        }
    }

    private void launchNextScreen() {
        Intent intent;
        String pass = AppLockSettings.getPassword(getApplicationContext());
        // A null password means no lock has been set up yet, so the setup screen FistLockApp is
        // opened instead of MainActivity.
        if (pass != null) {
            intent = new Intent(this, MainActivity.class);
        } else {
            intent = new Intent(this, FistLockApp.class);
        }
        startActivity(intent);
    }

    private void initState() {
        bindAgreeText();

        setupLinks();

        // This flag is written only by the start button in onClick; until then the controls stay
        // visible and nothing moves on automatically.
        if (PrefsManager.getInstance().getBoolean("com.dallavan.KEY_CHECK_INSTALL_APP", false)) {

            findViewById(R.id.btn_start).setVisibility(View.GONE);
            findViewById(R.id.menu_txt__bottom).setVisibility(View.GONE);
            findViewById(R.id.txt_dallavan_jsc).setVisibility(View.GONE);

            showAdOrLaunch();

        }
    }

    private void setupLinks() {
        TextView policyTxt = findViewById(R.id.txt_privacy_policy);
        // Html.fromHtml turns the <u> tags into underline spans so the two labels look like links.
        String privacyStr = "<u>" + getString(R.string.privacy_policy_toolbar) + "</u>";
        policyTxt.setText(Html.fromHtml(privacyStr));

        TextView tosTxt = findViewById(R.id.txt_tems_of_service);
        String termsStr = "<u>" + getString(R.string.terms_of_service_toolbar) + "</u>";
        tosTxt.setText(Html.fromHtml(termsStr));

        View startBtn = findViewById(R.id.btn_start);
        startBtn.setOnClickListener(this);

        tosTxt.setOnClickListener(this);
        policyTxt.setOnClickListener(this);
    }

    private void bindAgreeText() {
        agreeTextView = findViewById(R.id.txt_agree_to_the);
        andTextView = findViewById(R.id.and);

        // The added spaces let the separate TextViews read as one sentence with the link labels
        // between them.
        String str = getString(R.string.agree_to_the) + " ";
        agreeTextView.setText(str);

        str = " " + getString(R.string.and) + " ";
        andTextView.setText(str);
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        // Dispatches by view id: terms of service opens PrivacyPolicyFragment with KEY_WEB_VIEW 1,
        // privacy policy with 2, and the start button marks setup as begun.
        if (id != R.id.btn_start) {
            if (id != R.id.txt_privacy_policy) {
                if (id == R.id.txt_tems_of_service) {

                    PrivacyPolicyFragment privacyPolicyFragment = new PrivacyPolicyFragment();
                    Bundle bundle = new Bundle();
                    bundle.putInt("com.dallavan.KEY_WEB_VIEW", 1);
                    privacyPolicyFragment.setArguments(bundle);
                    // Added over container_view and put on the back stack, so Back removes the
                    // fragment and returns to the splash.
                    getSupportFragmentManager().beginTransaction()
                            .add(R.id.container_view, privacyPolicyFragment)
                            .addToBackStack(privacyPolicyFragment.getClass().getSimpleName()).commit();
                }
            } else {
                PrivacyPolicyFragment privacyPolicyFragment = new PrivacyPolicyFragment();
                Bundle bundle = new Bundle();
                bundle.putInt("com.dallavan.KEY_WEB_VIEW", 2);
                privacyPolicyFragment.setArguments(bundle);
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.container_view, privacyPolicyFragment)
                        .addToBackStack(privacyPolicyFragment.getClass().getSimpleName()).commit();
            }
        } else {
            // Storing the flag first makes the next launch of this activity skip the start button
            // and go through showAdOrLaunch.
            PrefsManager.getInstance().putBoolean("com.dallavan.KEY_CHECK_INSTALL_APP", true);
            startActivity(new Intent(this, FistLockApp.class));
            finish();
        }
    }
}
