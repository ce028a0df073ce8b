/*
 * Shows the scan result screen. It inflates the first layout, wires the toolbar back arrow, builds
 * a native ad loader, and starts loading an interstitial. Two seconds later it hides the check
 * view and animates the constraints to those of a second layout, then shows the native ad. On each
 * resume the check mark animates after 800 ms. Back navigation shows the interstitial if it exists
 * and then finishes the activity.
 */
package com.dallavan.superapplocker.security.scan;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.transition.TransitionManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import applock.cleaner.application.lock.R;

import com.dallavan.core.AdLoader;
import com.dallavan.core.InterstitialAd;
import com.dallavan.superapplocker.view.customviewlock.CheckView;

public class ScanResultFragment extends Fragment {

    private Toolbar toolbar;
    private CheckView checkView;
    private ConstraintLayout rootLayout;
    private AdLoader nativeAd;
    private InterstitialAd interstitial;
    private boolean isDone = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_security_scaned, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupViews(view);
    }

    private void setupViews(View view) {
        bindViews(view);
        setupBackButton(view);
        setupAds(view);
        // The 2 s delay leaves time for the check animation that onResume starts after 800 ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                showResult();
            }
        }, 2000);
    }

    private void bindViews(View view) {
        toolbar = view.findViewById(R.id.toolbar);
        checkView = view.findViewById(R.id.check);
        rootLayout = view.findViewById(R.id.contrainlayout_security_scaned);
        toolbar.setNavigationIcon(R.drawable.ic_back);
    }

    private void setupBackButton(View rootView) {
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishScreen();
            }
        });
    }

    private void finishScreen() {
        if (interstitial != null) {
            interstitial.show();
        }
        // Runs right after show(), so the host activity finishes whether or not an ad appears.
        requireActivity().finish();
    }

    private void setupAds(View rootView) {


        FrameLayout adContainer = rootView.findViewById(R.id.container_ad_1);
        // The native ad goes into container_ad_1 and is only shown later, by applyResultLayout.
        nativeAd = new AdLoader.AdLoaderBuilder(getContext())
                .setContainer(adContainer)
                .setLayout(R.layout.layout_admob_native)
                .setAdUnitId(getString(R.string.admob_native_id))
                .build();

        interstitial = InterstitialAd.create(getContext())
                .setFlag(false)
                .setAdUnitId(getString(R.string.admob_full_id));
        // Loading starts now so the ad may be ready by the time the user presses back.
        interstitial.load();

    }

    private void showResult() {
        applyResultLayout();
    }

    private void applyResultLayout() {
        // The delayed runnable can fire after the fragment is detached; with no context, the
        // layout change is skipped.
        if (getContext() == null) return;
        checkView.setVisibility(View.GONE);
        ConstraintSet set = new ConstraintSet();
        // Only constraints are copied from the second layout, and they are matched by view id to
        // the children of rootLayout.
        set.clone(getContext(), R.layout.fragment_security_scaned_2);
        // Must come before applyTo so that the constraint change animates instead of jumping.
        TransitionManager.beginDelayedTransition(rootLayout);
        set.applyTo(rootLayout);
        nativeAd.show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the check animation replays when the user returns to this
        // screen.
        checkView.postDelayed(new Runnable() {
            @Override
            public void run() {
                checkView.animateCheck();
            }
        }, 800);
    }
}
