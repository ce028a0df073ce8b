/*
 * Shows the result screen after notifications are cleared: the count from the fragment arguments
 * goes into a text view, the check mark animates on resume, and an interstitial ad is loaded at
 * once and shown two seconds after the views are built. When that ad fails or closes, the layout
 * morphs into a second constraint set and the native ad is shown. Back and toolbar navigation both
 * finish the hosting activity.
 */
package com.dallavan.superapplocker.notifierorganizer.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.transition.TransitionManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import applock.cleaner.application.lock.R;

import com.dallavan.core.AdLoader;
import com.dallavan.core.InterstitialAd;
import com.dallavan.superapplocker.base.BaseFragment;
import com.dallavan.superapplocker.view.customviewlock.CheckView;

public class ClearedNotifyFragment extends BaseFragment {

    private Toolbar toolbar;
    private CheckView checkView;
    private ConstraintLayout constraintLayout;

    private AdLoader nativeAdLoader;
    private AdLoader secondaryAdLoader;
    private TextView contentText;
    private InterstitialAd interstitialAd;
    /**
     * Bound to the looper of the thread that constructs the fragment and used only for the delayed
     * interstitial call, so onDestroy can clear all of its messages without touching other work.
     */
    private final Handler handler = new Handler();

    @Override
    protected void initViews(View view) {
        findViews(view);
        setupToolbar(view);
        setupToolbar(toolbar);

        Bundle args = getArguments();
        // A missing bundle gives 0, and so does getInt for a missing key; a count of 5 shows "5 "
        // followed by the notification string.
        int notificationCount = args != null ? args.getInt("com.dallavan.KEY_NUMBER_NOTIFY_CLEAR") : 0;
        String message = notificationCount + " " + getContext().getString(R.string.notification_s);
        contentText.setText(message);

        loadAds(view);

        // The 2 s delay lets the check animation, started in onResume after 800 ms, play before
        // the ad; onDestroy cancels it when the screen is left sooner.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showInterstitialAd();
            }
        }, 2000);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_notify_clean;
    }

    private void findViews(View view) {
        toolbar = view.findViewById(R.id.toolbar);
        checkView = view.findViewById(R.id.check);
        contentText = view.findViewById(R.id.txt_content);
        constraintLayout = view.findViewById(R.id.constraint_layout_notify);
    }

    private void loadAds(View view) {
        FrameLayout adContainer = view.findViewById(R.id.container_ad_1);

        nativeAdLoader = new AdLoader.AdLoaderBuilder(getContext())
                .setContainer(adContainer)
                .setLayoutId(R.layout.layout_admob_native)
                .setAdUnitId(getString(R.string.admob_native_id))
                .build();

        // Auto-show is off so the ad is only shown on the timed call in initViews.
        interstitialAd = InterstitialAd.create(activity)
                .setAutoShow(false)
                .setAdUnitId(getString(R.string.admob_full_id));

        interstitialAd.load();
    }

    /**
     * A failed load and a closed ad both lead to the cleared layout, so the native ad appears
     * after the interstitial either way.
     */
    private void showInterstitialAd() {
        if (interstitialAd != null) {
            interstitialAd.show();
            interstitialAd.setListener(new InterstitialAd.InterstitialAdListener() {
                @Override
                public void onAdFailed(int code) {
                    applyClearedLayout();
                }

                @Override
                public void onAdClosed() {
                    applyClearedLayout();
                }

                @Override
                public void onAdOpened() {
                }
            });
        } else {
            applyClearedLayout();
        }
    }

    /**
     * The views stay the same; only their constraints are replaced with those copied from a second
     * layout resource.
     */
    private void applyClearedLayout() {
        checkView.setVisibility(View.GONE);
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(getContext(), R.layout.fragment_notify_cleaned);
        // The transition has to begin before applyTo so it records the old positions and animates
        // the change instead of jumping.
        TransitionManager.beginDelayedTransition(constraintLayout);
        constraintSet.applyTo(constraintLayout);
        // The native ad is shown only here, after the layout switch.
        nativeAdLoader.show();
    }

    private void setupToolbar(View view) {
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        getActivity().finish();
    }

    @Override
    public void onDestroy() {
        // Drops the pending interstitial call so it cannot run after the fragment is destroyed and
        // touch its views.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Posted on every resume, so the check animation replays each time the screen comes back
        // to the foreground.
        checkView.postDelayed(new Runnable() {
            @Override
            public void run() {
                checkView.animateCheck();
            }
        }, 800);
    }
}
