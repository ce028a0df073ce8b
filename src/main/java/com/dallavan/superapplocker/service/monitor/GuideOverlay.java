/*
 * Shows a full-screen guide overlay over other apps, chosen by the guide type in the start intent.
 * It goes away either when its close button is tapped or 7 seconds later with a slide-out
 * animation. showGuide builds the window, inflates the layout, starts a pulse on the close button,
 * fills the usage list and schedules run on handler. windowManager and guideView are shared by
 * both removal paths: whichever removes the view first nulls both, so the other finds them null
 * and skips removal. The close path also cancels the pending run.
 */
package com.dallavan.superapplocker.service.monitor;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

import applock.cleaner.application.lock.R;

import com.dallavan.superapplocker.MyApplication;
import com.dallavan.superapplocker.adapter.guide.GuideUsageAdapter;
import com.dallavan.superapplocker.service.BaseService;
import com.dallavan.superapplocker.util.AppConstants;
import com.dallavan.superapplocker.util.PrefKeys;

public class GuideOverlay extends ServiceComponent implements Runnable {
    private WindowManager windowManager;
    private View guideView;
    private Handler handler;
    private WindowManager.LayoutParams layoutParams;
    /**
     * Read from the start intent: AppConstants.guideTypeUsageAccess selects the usage-data guide
     * and AppConstants.guideTypeNotifyAccess the notification-access guide.
     */
    private int guideType = 0;
    /**
     * Counts pulses run on the close button of the guide shown; each guide starts from 0.
     */
    private int pulseCount = 0;
    private Handler animHandler;
    private Runnable animRunnable;
    private ImageView closeButton;

    public GuideOverlay(BaseService baseService) {
        super(baseService);
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        // The type is 0 when the extra is absent.
        guideType = intent.getIntExtra(PrefKeys.KEY_VIEW_GUILE, 0);
        showGuide();
        return 0;
    }

    private void showGuide() {
        // A guide still on screen is left as it is; adding its view again would throw.
        if (guideView != null) {
            return;
        }

        int type = WindowManager.LayoutParams.TYPE_PHONE;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }

        windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        // No NOT_FOCUSABLE flag, so the window takes touches. FLAG_NOT_TOUCH_MODAL passes touches
        // outside its bounds to the windows behind.
        layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                type, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT
        );
        layoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

        if (windowManager != null) {
            // Inflates only when no guide view is held. Both removal paths null it, so the next
            // start inflates a fresh layout.
            if (guideView == null) {
                switch (guideType) {
                    // usage data access guide
                    case AppConstants.guideTypeUsageAccess:
                        guideView = LayoutInflater.from(getContext()).inflate(R.layout.view_guide_usage_data_access, null);
                        break;
                    // notification access guide
                    case AppConstants.guideTypeNotifyAccess:
                        guideView = LayoutInflater.from(getContext()).inflate(R.layout.view_guide_notify_access, null);
                        break;
                }
            }
            guideView.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(windowManager!=null && guideView!=null){
                        windowManager.removeView(guideView);
                        windowManager = null;
                        guideView = null;
                    }
                    // Cancelling the pending run matters because run reads guideView, which is now
                    // null.
                    if (handler != null) {
                        handler.removeCallbacks(GuideOverlay.this);
                    }
                }
            });
            closeButton = guideView.findViewById(R.id.btn_close);
            startPulseAnimation(closeButton);
            windowManager.addView(guideView, layoutParams);
        }
        setupList();
        handler = new Handler();
        // Timeline: pulses at 3 s and 5 s, each back to normal size 600 ms later, then the
        // slide-out at 7 s.
        handler.postDelayed(this, 7000L);
    }

    // Pulses the view twice to draw attention to it.
    private void startPulseAnimation(View view) {
        // A pulse left over from an earlier guide is dropped, so the count starts afresh.
        if (animHandler != null) {
            animHandler.removeCallbacks(animRunnable);
        }
        pulseCount = 0;
        animHandler = new Handler();
        animRunnable = new Runnable() {
            @Override
            public void run() {
                if (view == null) {
                    return;
                }
                pulseCount++;
                // Scales from 1.0 to 1.5 around the view's center over 500 ms. fillAfter keeps it
                // enlarged until the reverse animation starts at 600 ms and ends at normal size.
                Animation scaleAnim = new ScaleAnimation(1.0f, 1.5f, 1.0f, 1.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                scaleAnim.setFillAfter(true);
                scaleAnim.setDuration(500);
                view.startAnimation(scaleAnim);
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (view == null) {
                            return;
                        }
                        Animation scaleAnim = new ScaleAnimation(1.5f, 1.0f, 1.5f, 1.0f,
                                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                        scaleAnim.setFillAfter(true);
                        scaleAnim.setDuration(500);
                        view.startAnimation(scaleAnim);
                        view.setClickable(true);
                    }
                }, 600);
                // Stops after the second pulse, so the pulses run at 3000 ms and 5000 ms after
                // showing.
                if(pulseCount==2) return;
                animHandler.postDelayed(animRunnable, 2000);
            }
        };
        animHandler.postDelayed(animRunnable, 3000);
    }

    private void setupList() {
        switch (guideType) {
            case AppConstants.guideTypeUsageAccess:
                // Only the usage-data guide has a list. Its adapter and layout manager use the
                // application context.
                RecyclerView recyclerView = guideView.findViewById(R.id.rv_list_guide_usage_access);
                GuideUsageAdapter adapter = new GuideUsageAdapter(MyApplication.getContext());
                LinearLayoutManager layoutManager = new LinearLayoutManager(MyApplication.getContext());
                layoutManager.setOrientation(RecyclerView.VERTICAL);
                recyclerView.setLayoutManager(layoutManager);
                recyclerView.setAdapter(adapter);
                break;
        }
    }

    // Slides the guide out and removes it from the window.
    @Override
    public void run() {
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.hide_to_bottom);
        // Forces 500 ms whatever duration the animation resource sets.
        animation.setDuration(500);
        ConstraintLayout constraintLayout = guideView.findViewById(R.id.view_animation);
        constraintLayout.startAnimation(animation);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Removal waits for the animation to end so the slide is seen. The null check
                // covers the case where the close button already removed the view.
                if(windowManager!=null && guideView!=null){
                    windowManager.removeView(guideView);
                    windowManager = null;
                    guideView = null;
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

    }
}
