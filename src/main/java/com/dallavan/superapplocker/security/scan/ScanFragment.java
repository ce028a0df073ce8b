/*
 * Runs a timed scan screen. A Handler calls run once a second for 20 seconds, raising the
 * percentage and problem count by randomly chosen steps. Every fourth second it advances the
 * static currentIndex and notifies ProblemAdapter so the rows restyle. After the last row it stops
 * the scan animations, and 2.5 s later it stores the finish time and replaces itself with
 * ScanResultFragment. If a previous finish time lies within 60 hours, setupViews skips the scan
 * and adds the result screen directly.
 */
package com.dallavan.superapplocker.security.scan;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import applock.cleaner.application.lock.R;

import com.dallavan.superapplocker.base.BaseFragment;
import com.dallavan.superapplocker.security.problem.ProblemAdapter;
import com.dallavan.superapplocker.security.view.ScanView;
import com.dallavan.superapplocker.util.PrefsManager;
import com.dallavan.superapplocker.util.TimeConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ScanFragment extends BaseFragment implements Runnable{

    private Toolbar toolbar;

    private List<String> items = new ArrayList<>();
    private ScanView scanView;
    private ImageView bgCircle;
    private ImageView circleParent;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private ProblemAdapter adapter;
    private TextView percentText;
    private TextView problemText;

    private Handler handler;

    private int percent = 0;
    private int problemCount = 0;
    private int time = 0;
    /**
     * Percentage step sizes. changeProgressPercent picks an index from 0 to length − 2.
     */
    private int[] percentSteps = new int[]{1, 5, 2, 5, 3, 10, 4, 1};

    /**
     * Problem-count increments. Only index 2 adds one, so most ticks leave the count unchanged.
     */
    private int[] problemSteps = new int[]{0, 0, 1, 0, 0, 0, 0, 0, 0};
    private ScaleAnimation scaleAnimation;
    /**
     * Static so ProblemAdapter can read it. Because it outlives this fragment, onBackPressed and
     * onDestroy reset it to 0.
     */
    public static int currentIndex;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initViews(View rootView) {
        bindViews(rootView);
        setupListeners(rootView);
        // A missing key yields 0, which is far older than 60 hours, so a first run always scans.
        long lastScanTime = PrefsManager.getInstance().getLong("com.dallavan.KEY_TIME_SECURITY", 0);
        // Show the previous result if the last scan finished within 60 hours
        boolean showResult = (System.currentTimeMillis() - lastScanTime) <= TimeConstants.sixtyHoursMillis;

        if (showResult) {
            ScanResultFragment fragment = new ScanResultFragment();
            getFragmentManager().beginTransaction().add(R.id.container_view, fragment)
                    .addToBackStack(fragment.getClass().getSimpleName())
                    .commit();
        } else {
            setupToolbar(toolbar);
            populateItems();
            setupRecycler();
            startScanAnimation();
        }
    }

    private void setupListeners(View rootView) {
    }

    private void bindViews(View rootView) {
        toolbar = rootView.findViewById(R.id.toolbar);

        scanView = rootView.findViewById(R.id.view_sunrise);
        recyclerView = rootView.findViewById(R.id.recycler_problem);
        circleParent = rootView.findViewById(R.id.view_bg_circle_parent);
        bgCircle = rootView.findViewById(R.id.bg_circle);
        percentText = rootView.findViewById(R.id.text_percent);
        problemText = rootView.findViewById(R.id.txt_cont_problem);
        // Shows "0" problems before the first tick.
        String problemString = problemCount + " " + getString(R.string.problem_found);
        problemText.setText(problemString);
    }

    private void populateItems() {
        items.add(getString(R.string.real_time_protection));
        items.add(getString(R.string.web_browsing_history));
        items.add(getString(R.string.application_security));
        items.add(getString(R.string.cliboard_security));
        items.add(getString(R.string.virus));
    }

    private void setupRecycler() {
        adapter = new ProblemAdapter(getContext(), items);

        layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(requireContext(), R.anim.layout_animation_slide_right));
        handler = new Handler();
        // The first tick runs one second after setup; run reposts itself until 20 s have passed.
        handler.postDelayed(this, 1000);
    }

    private void startScanAnimation() {
        scanView.setAnimationEnabled(true);
        scanView.setSpeed(7000);
        scanView.start();
        // Pulses the circle between 1.0× and 1.3× about its centre, one cycle every 1.3 s.
        scaleAnimation = new ScaleAnimation(1.0f ,1.3f , 1.0f ,1.3f ,
                Animation.RELATIVE_TO_SELF, 0.5f , Animation.RELATIVE_TO_SELF, 0.5f );
        scaleAnimation.setFillAfter(false);
        scaleAnimation.setRepeatCount(Animation.INFINITE);
        scaleAnimation.setRepeatMode(Animation.REVERSE);
        scaleAnimation.setDuration(1300);
        circleParent.startAnimation(scaleAnimation);
    }

    private void changeProgressPercent() {
        Random random = new Random();
        int percentIndex = random.nextInt(percentSteps.length - 1);
        percent += percentSteps[percentIndex];
        // Clamps the percentage so that random steps near the end cannot show a value above 100.
        if (percent > 100) percent = 100;
        String percentString = percent + "";
        percentText.setText(percentString);

        int problemIndex = random.nextInt(problemSteps.length - 1);
        problemCount += problemSteps[problemIndex];
        String problem = problemCount + " " + getString(R.string.problem_found);
        problemText.setText(problem);
    }

    @Override
    public void onBackPressed() {
        requireActivity().finish();
        // Resets the shared index so the next scan starts at the first row.
        currentIndex = 0;
    }

    @Override
    public void run() {
        // time counts elapsed milliseconds in whole ticks. Ticks at 4, 8, 12 and 16 s move the
        // index from 0 to 4; the tick at 20 s takes the finishing branch for five items.
        time += 1000;
        changeProgressPercent();
        if (time % 4000 == 0) {
            // Rebinding happens on the next layout pass, after the increment below, so this old
            // row shows as done and the new one as scanning.
            adapter.notifyItemChanged(currentIndex);
            layoutManager.scrollToPositionWithOffset(currentIndex, 0);
            if (currentIndex < items.size() - 1) {
                currentIndex = currentIndex + 1;
                adapter.notifyItemChanged(currentIndex);
            } else if (currentIndex == items.size() - 1) {
                currentIndex = currentIndex + 1;
                // The index is now one past the end, so the last row is notified directly to show
                // it as done.
                adapter.notifyItemChanged(currentIndex - 1);
                scanView.stop();
                // Lets the infinite pulse end after one more repeat.
                scaleAnimation.setRepeatCount(1);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        PrefsManager.getInstance().putLong("com.dallavan.KEY_TIME_SECURITY", System.currentTimeMillis());
                        ScanResultFragment fragment = new ScanResultFragment();
                        // The check matters because the fragment may have been removed during the
                        // 2.5 s delay. commitAllowingStateLoss lets the swap happen even after
                        // state has been saved.
                        if (isAdded()) {
                            getFragmentManager().beginTransaction()
                                    .replace(R.id.container_view, fragment)
                                    .addToBackStack(fragment.getClass().getSimpleName())
                                    .commitAllowingStateLoss();
                        }
                    }
                }, 2500);

            }
        }
        // Reposting stops on the 20 s tick. If the percentage is still short, it is forced to 100;
        // the extra random step this triggers is clamped again, though the problem count may still
        // rise.
        if (time < 20000) {
            handler.postDelayed(this, 1000);
        } else {
            if (percent < 100) {
                percent = 100;
                changeProgressPercent();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_security;
    }

    @Override
    public void onDestroy() {
        if (handler != null) {
            // Cancels the pending tick so that run does not touch views after destruction.
            handler.removeCallbacks(this);
            currentIndex = 0;
        }
        super.onDestroy();
    }
}
