/*
 * Shows a scan-finished screen. The check mark animates 800 ms after each resume. Two seconds
 * after the views are set up, the check is hidden and the layout moves into the finished
 * constraints, and only then does the native ad, built earlier, start loading. Back shows an
 * interstitial and pops two back-stack entries.
 */
package com.dallavan.superapplocker.populartools;

import android.os.Bundle;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.transition.TransitionManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;

import applock.cleaner.application.lock.R;

import com.dallavan.core.AdLoader;
import com.dallavan.superapplocker.base.BaseFragment;
import com.dallavan.superapplocker.view.customviewlock.CheckView;

public class ScanFinishedFragment extends BaseFragment {
    private ConstraintLayout contentLayout;
    private CheckView checkView;
    private Toolbar toolbar;
    private AdLoader adLoader;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initViews(View v) {
        bindViews(v);
        setupToolbar(toolbar);
        initAd(v);
        // This delay is not cancelled when the screen goes away, so onDelayDone checks isAdded
        // itself.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                onDelayDone();
            }
        }, 2000);
    }

    private void bindViews(View rootView) {
        toolbar = rootView.findViewById(R.id.toolbar);
        checkView = rootView.findViewById(R.id.check);
        contentLayout = rootView.findViewById(R.id.contrainlayout_file_scaned);
    }

    /**
     * Only builds the ad; loading waits until showResultLayout.
     */
    private void initAd(View v) {
        FrameLayout adContainer = v.findViewById(R.id.container_ad_1);
        adLoader = new AdLoader.AdLoaderBuilder(getContext())
                .setContainer(adContainer)
                .setLayout(R.layout.layout_admob_native)
                .setAdUnitId(getString(R.string.admob_native_id))
                .build();
    }

    private void onDelayDone() {
        // Back within the 2 seconds has already removed this screen.
        if (!isAdded()) return;
        showResultLayout();
    }

    /**
     * show finished layout
     */
    private void showResultLayout() {
        checkView.setVisibility(View.GONE);
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(getContext(), R.layout.fragment_scaned_file_2);
        TransitionManager.beginDelayedTransition(contentLayout);
        constraintSet.applyTo(contentLayout);
        adLoader.load();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Posted on the check view, so it runs 800 ms after each resume.
        checkView.postDelayed(new Runnable() {
            @Override
            public void run() {
                checkView.animateCheck();
            }
        }, 800);
    }


    @Override
    protected int getLayoutId() {
        return R.layout.fragment_scaned_file;
    }

    @Override
    public void onBackPressed() {
        ((PopularToolsActivity) requireActivity()).showInterstitialAd();
        // The second pop removes the entry beneath this one as well; super.onBackPressed is not
        // called.
        requireActivity().getSupportFragmentManager().popBackStack();
        requireActivity().getSupportFragmentManager().popBackStack();
    }
}
