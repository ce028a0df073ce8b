/*
 * Runs a file scan screen. It lists file paths from MediaStore on a background task, then ticks
 * every 100 ms on the main thread, showing one path per tick and raising a percent counter and a
 * file counter by random steps until the percent reaches 100. It then stops the animations, waits
 * 2.5 s, shows a check mark and, 1 s later, animates into the finished constraints. The finish
 * time is stored, and opening the screen again within six hours skips the scan and goes straight
 * to the result. The timed steps are posted on one Handler, whose callbacks are removed in
 * onDestroy.
 */
package com.dallavan.superapplocker.populartools;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.transition.TransitionManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import applock.cleaner.application.lock.R;

import com.dallavan.core.AdLoader;
import com.dallavan.superapplocker.base.BaseFragment;
import com.dallavan.superapplocker.security.view.ScanView;
import com.dallavan.superapplocker.util.PrefsManager;
import com.dallavan.superapplocker.util.TimeConstants;
import com.dallavan.superapplocker.view.customviewlock.CheckView;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ScanFileFragment extends BaseFragment implements Runnable {
    private ScanView sunriseView;
    private Handler handler = new Handler();

    private ConstraintLayout scanLayout;
    private ImageView scanFileIcon;
    private TextView pathText;
    private TextView percentText;
    private TextView fileSumText;
    private ProgressBar progressBar;
    private CheckView checkView;

    /**
     * Paths of external media files, newest modified first. The list is filled off the main thread
     * and read on it only after the background task completes.
     */
    private List<String> files = new ArrayList<>();

    /**
     * Index of the path shown on the next tick; it stops at the last path.
     */
    private int pathIndex = 0;
    /**
     * Percent added per tick, picked at random in updatePercent.
     */
    private int[] percentSteps = {1, 1, 1, 2, 3};
    /**
     * Per-tick steps for the file counter, built from the number of files in startScanTimer.
     */
    private int[] fileSteps;
    private int percent = 0;

    private int fileCount = 0;
    private boolean scanDone = false;

    private ScaleAnimation scaleAnimation;
    private AdLoader adLoader;
    private Toolbar toolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initViews(View v) {
        bindViews(v);
        initPlaceholder(v);
        setupToolbar(toolbar);
        initAd(v);
        // Time of the last finished scan, 0 if there is none, so a first visit scans.
        long time = PrefsManager.getInstance().getLong("com.dallavan.KEY_TIME_SCAN_FILE", 0);
        if (System.currentTimeMillis() - time > TimeConstants.sixHoursMillis) {
            startScanAnimation();
            startFileScan();
        } else {
            showResultView();
        }
    }

    private void bindViews(View rootView) {
        toolbar = rootView.findViewById(R.id.toolbar);
        scanFileIcon = rootView.findViewById(R.id.ic_scan_file);
        sunriseView = rootView.findViewById(R.id.view_sunrise);
        pathText = rootView.findViewById(R.id.txt_path_file);
        percentText = rootView.findViewById(R.id.text_percent);
        fileSumText = rootView.findViewById(R.id.txt_file_sum);
        progressBar = rootView.findViewById(R.id.progressbar_scan);
        checkView = rootView.findViewById(R.id.check);
        scanLayout = rootView.findViewById(R.id.contrainlayout_file_scan);
    }

    /**
     * start Scan Animation
     */
    private void startScanAnimation() {
        sunriseView.setAnimationEnabled(true);
        sunriseView.setSpeed(7000f);
        sunriseView.start();
        // Pulses the icon to 105% around its centre every 80 ms and restarts it without end until
        // run limits the repeats.
        scaleAnimation = new ScaleAnimation(1.0f, 1.05f, 1.0f, 1.05f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5F);
        scaleAnimation.setFillAfter(false);
        scaleAnimation.setRepeatCount(Animation.INFINITE);
        scaleAnimation.setRepeatMode(Animation.RESTART);
        scaleAnimation.setDuration(80);
        scanFileIcon.startAnimation(scaleAnimation);
    }


    /**
     * update Percent after scan
     */
    private void updatePercent() {
        // nextInt(length - 1) gives an index from 0 to 3, so each tick adds 1 or 2. The cap
        // matters because run stops only on exactly 100, and a step from 99 would otherwise reach
        // 101.
        int ranIndex = new Random().nextInt(percentSteps.length - 1);
        percent += percentSteps[ranIndex];
        if (percent > 100) percent = 100;
        percentText.setText(percent + "");
        progressBar.setProgress(percent);
    }

    /**
     * update file count after scan
     */
    private void updateFileCount() {
        // Draws an index from 0 to 5 and caps the total at the number of files. With fewer than 30
        // files every step is 0, so the count stays at 0 until the last tick sets it to the full
        // size.
        int ranIndex = new Random().nextInt(fileSteps.length - 1);
        fileCount += fileSteps[ranIndex];
        if (fileCount > files.size()) fileCount = files.size();
        fileSumText.setText(fileCount + " " + getString(R.string.file));
    }

    /**
     * start schedule
     */
    private void startScanTimer() {
        // Steps are fractions of a thirtieth of the file count. For example, 3000 files give steps
        // of 100, 20, 16 and 14 after integer division.
        int length = files.size();
        int stepUnit = length / 30;
        int fifthUnit = stepUnit / 5;
        int sixthUnit = stepUnit / 6;
        int seventhUnit = stepUnit / 7;
        fileSteps = new int[]{stepUnit, fifthUnit, sixthUnit, fifthUnit, sixthUnit, seventhUnit, seventhUnit};
        // Ticks every 100 ms. At an average of 1.25% per tick, a scan takes about 8 seconds.
        handler.postDelayed(this, 100);
    }

    @SuppressLint("StaticFieldLeak")
    private void startFileScan() {
        // AsyncTask runs the query off the main thread, and onPostExecute sees the filled list, so
        // the tick loop starts only once files is complete.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Void doInBackground(Void... voids) {
                queryMediaFiles();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // The user may have closed the screen while the query ran.
                if (!isAdded()) return;
                startScanTimer();
            }
        }.execute();
    }

    /**
     * Reads the DATA column of every row in the external files collection. A null cursor leaves
     * the list empty, and the scan then runs without showing any path.
     */
    private void queryMediaFiles() {
        Uri collection = MediaStore.Files.getContentUri("external");
        String[] projection = new String[]{MediaStore.Files.FileColumns.DATA};
        String sortOrder = MediaStore.Files.FileColumns.DATE_MODIFIED + " DESC";
        Cursor cursor = getActivity().getContentResolver().query(
                collection,
                projection,
                null,
                null,
                sortOrder);
        if (cursor == null) return;
        while (cursor.moveToNext()) {
            files.add(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA)));
        }
        cursor.close();
    }


    /**
     * One tick of the scan. Until percent reaches 100 it reposts itself. On the final tick it sets
     * fileCount to the full size, stops the sunrise view, and after 2.5 s shows the result and
     * stores the scan time.
     */
    @Override
    public void run() {
        if (!files.isEmpty()) {
            pathText.setText(files.get(pathIndex));
        }
        pathIndex++;
        // Holds the index at the last path. With no files it becomes -1, but the path is set only
        // when the list is non-empty.
        if (pathIndex > files.size() - 1) pathIndex = files.size() - 1;
        updatePercent();
        if (percent != 100) {
            handler.postDelayed(this, 100);
        } else {
            fileCount = files.size();
            handler.removeCallbacks(this);
            sunriseView.stop();
            // Ends the icon's endless pulse; the icon's animation is cleared anyway when the
            // result appears.
            scaleAnimation.setRepeatCount(1);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showResultView();
                    PrefsManager.getInstance().putLong("com.dallavan.KEY_TIME_SCAN_FILE", System.currentTimeMillis());
                    scanFileIcon.clearAnimation();
                }
            }, 2500);
        }
        // Runs on every tick, including the final one, where the cap keeps the count at the full
        // size.
        updateFileCount();
    }


    /**
     * show Result View after scanning
     */
    private void showResultView() {
        // Calls getView() without a null check. The delayed callbacks that run this are removed
        // in onDestroy.
        getView().findViewById(R.id.view_sunrise).setVisibility(View.GONE);
        getView().findViewById(R.id.progressbar_scan).setVisibility(View.GONE);
        getView().findViewById(R.id.ic_scan_file).setVisibility(View.GONE);
        getView().findViewById(R.id.text_percent).setVisibility(View.GONE);
        getView().findViewById(R.id.text_percent_unit).setVisibility(View.GONE);
        getView().findViewById(R.id.txt_file_sum).setVisibility(View.GONE);
        getView().findViewById(R.id.txt_title).setVisibility(View.GONE);
        getView().findViewById(R.id.txt_path_file).setVisibility(View.GONE);
        getView().findViewById(R.id.lnner).setVisibility(View.VISIBLE);
        // The check animates first, and 1 s later the finished constraints are applied.
        checkView.animateCheck();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                onScanFinished();
            }
        }, 1000);
    }

    /**
     * Builds the native ad and starts loading it as soon as the views are bound, whether or not a
     * scan runs.
     */
    private void initAd(View v) {
        FrameLayout adContainer = v.findViewById(R.id.container_ad_1);
        adLoader = new AdLoader.AdLoaderBuilder(getContext())
                .setContainer(adContainer)
                .setLayout(R.layout.layout_admob_native)
                .setAdUnitId(getString(R.string.admob_native_id))
                .build();
        adLoader.load();
    }

    /*
     * on scanning finished
     */
    private void onScanFinished() {
        showFinishedLayout();
    }

    /**
     * show finished layout
     */
    private void showFinishedLayout() {
        // Hides the check and moves the layout into the finished layout's constraints under an
        // automatic transition.
        checkView.setVisibility(View.GONE);
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(context, R.layout.fragment_scaned_file_2);
        TransitionManager.beginDelayedTransition(scanLayout);
        constraintSet.applyTo(scanLayout);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the tick loop and the delayed result callbacks, which are all posted on handler.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * The host must be a PopularToolsActivity, or the cast throws.
     */
    @Override
    public void onBackPressed() {
        ((PopularToolsActivity) requireActivity()).showInterstitialAd();
        super.onBackPressed();
    }

    private void initPlaceholder(View v) {
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_scan_file;
    }
}
