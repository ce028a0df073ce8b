/*
 * Plays a boost animation for the apps passed in its arguments, then shows a result. The icons of
 * those apps spin alongside a fan for 400 ms per app. When that time is up, the animation views
 * are hidden, a check mark is animated and, 1500 ms later, the layout moves to another constraint
 * set showing a random percentage and loading an ad. Back navigation does nothing until the
 * animation has ended, which sets finished. After that it pops two back-stack entries.
 */
package com.dallavan.superapplocker.populartools;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.transition.TransitionManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import applock.cleaner.application.lock.R;

import com.dallavan.core.AdLoader;
import com.dallavan.superapplocker.base.BaseFragment;
import com.dallavan.superapplocker.model.notify.AppInfo;
import com.dallavan.superapplocker.populartools.view.StarAnimationView;
import com.dallavan.superapplocker.view.customviewlock.CheckView;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class SpeedUpResultFragment extends BaseFragment {
    private List<AppInfo> boostedApps;
    private ImageView fanIcon;
    private Animation fanAnimation;
    private StarAnimationView starAnimationView;
    private LinearLayout contentLayout;
    private TextView speedUpText, contentText;
    private CheckView checkView;
    private ConstraintLayout rootLayout;
    private Toolbar toolbar;
    private AdLoader adLoader;


    public SpeedUpResultFragment() {
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_game_speed_up;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    protected void initViews(final View view) {
        // The arguments must be set before this fragment is shown, otherwise getArguments()
        // returns null. GameBoosterHomeFragment always sets them under this key.
        boostedApps = getArguments().getParcelableArrayList("com.dallavan.KEY_LIST_BOOSTER_GAME");
        bindViews(view);
        setNavigationListener(view);
        setupToolbar(toolbar);
        startFanAnimation();
        // Each app adds 400 ms, so three apps give 1200 ms, and a null list gives 0.
        int loadingTime = (boostedApps == null ? 0 : boostedApps.size()) * 400;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The user may have left the screen while the animation ran.
                if (!isAdded()) return;
                starAnimationView.pauseAnimation();
                starAnimationView.clearAnimation();
                starAnimationView.setVisibility(View.GONE);
                fanIcon.clearAnimation();
                fanIcon.setVisibility(View.GONE);
                speedUpText.setVisibility(View.GONE);
                // From here on the back arrow and onBackPressed are allowed to leave the screen.
                finished = true;
                contentLayout.setVisibility(View.VISIBLE);
                checkView.animateCheck();
                // Only builds the loader; the ad is requested in showSpeedUpResult, after the
                // layout change.
                loadAd(view);
                checkView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showSpeedUpResult();
                    }
                }, 1500);
            }
        }, loadingTime);
    }

    /**
     * Set once, on the main thread, when the loading animation ends; it gates both ways of
     * leaving.
     */
    private boolean finished = false;

    private void setNavigationListener(View view) {
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps before the animation ends are ignored.
                if (finished) {
                    onBackPressed();
                }
            }
        });
    }

    private void bindViews(View view) {
        fanIcon = view.findViewById(R.id.fan);
        starAnimationView = getView().findViewById(R.id.animated_view);
        contentLayout = getView().findViewById(R.id.lnner);
        speedUpText = getView().findViewById(R.id.txt_speed_up);
        contentText = getView().findViewById(R.id.txt_content);
        toolbar = view.findViewById(R.id.toolbar);
        rootLayout = view.findViewById(R.id.constraint_layout);
        checkView = view.findViewById(R.id.check);
    }

    private void loadAd(View view) {
        FrameLayout adContainer = view.findViewById(R.id.container_ad_1);
        adLoader = new AdLoader.AdLoaderBuilder(getContext())
                .setContainer(adContainer)
                .setLayout(R.layout.layout_admob_native)
                .setAdUnitId(getString(R.string.admob_native_id))
                .build();
    }


    private void showSpeedUpResult() {
        if (!isAdded()) return;
        Random random = new Random();
        // nextInt(10) returns 0 to 9, so the shown percentage is 10 to 19.
        int percent = 10 + random.nextInt(10);
        contentText.setText(getString(R.string.speed_by) + " " + percent + "%");
        checkView.setVisibility(View.GONE);
        ConstraintSet constraintSet = new ConstraintSet();
        // Takes the constraints of the finished layout; the delayed transition then animates
        // rootLayout from its current positions into them.
        constraintSet.clone(getContext(), R.layout.fragment_game_speed_uped);
        TransitionManager.beginDelayedTransition(rootLayout);
        constraintSet.applyTo(rootLayout);
        adLoader.load();
    }

    private void startFanAnimation() {
        fanAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fan_booster_game_anim);
        List<Drawable> icons = new ArrayList<>();
        // Each boosted app contributes its icon, null icons included, in list order.
        for (int i = 0; i < boostedApps.size(); i++) {
            icons.add(boostedApps.get(i).getIcon());
        }

        starAnimationView.setDrawables(icons);
        starAnimationView.startAnimation(fanAnimation);
        fanIcon.startAnimation(fanAnimation);
    }

    @Override
    public void onBackPressed() {
        if (finished) {
            // Pops twice, removing this screen and the back-stack entry beneath it.
            requireActivity().getSupportFragmentManager()
                    .popBackStack();
            requireActivity().getSupportFragmentManager()
                    .popBackStack();
        }
    }
}
