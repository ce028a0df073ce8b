/*
 * Junk-cleaning screen that scans for junk, shows it and removes it through a bound
 * CleanJunkService, animating between ConstraintSets cloned from other layout resources. Unless a
 * clean was done recently, onCreate binds the service, which receives this activity as listener on
 * connection and starts scanning. Progress callbacks update the headline size and per-category
 * labels. After the scan, enough junk shows the list. The clean button runs a transition that
 * hands the sections to the service, and its finish callback leads through showOptimizedState and
 * showCleanedState to a final layout with a native ad. totalSize is the byte total shared by these
 * steps.
 */
package com.dallavan.superapplocker.populartools;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.transition.AutoTransition;
import android.support.transition.Transition;
import android.support.transition.TransitionManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import applock.cleaner.application.lock.R;

import com.dallavan.core.AdLoader;
import com.dallavan.core.InterstitialAd;
import com.dallavan.superapplocker.base.BaseActivity;
import com.dallavan.superapplocker.model.Rating;
import com.dallavan.superapplocker.model.Section;
import com.dallavan.superapplocker.populartools.adapters.JunkAdapter;
import com.dallavan.superapplocker.populartools.service.CleanJunkService;
import com.dallavan.superapplocker.security.view.ScanView;
import com.dallavan.superapplocker.util.AnimUtils;
import com.dallavan.superapplocker.util.PrefsManager;
import com.dallavan.superapplocker.util.SizeFormatter;
import com.dallavan.superapplocker.util.ThemeResources;
import com.dinuscxj.progressbar.CircleProgressBar;
import com.h6ah4i.android.widget.advrecyclerview.expandable.RecyclerViewExpandableItemManager;

import java.util.ArrayList;
import java.util.List;

public class CleanMasterActivity extends BaseActivity
        implements CleanJunkService.CleanJunkListener {
    private ConstraintLayout rootLayout;
    private TextView junkSizeText;
    private TextView junkUnitText;
    private TextView statusText;
    private TextView junkFoundText;
    private RecyclerView recyclerView;
    private TextView cleanButton;
    private TextView apkSizeText;
    private TextView cacheSizeText;
    private TextView logSizeText;
    private ImageView cleanImage;
    private CircleProgressBar progressBar;
    private View backgroundView;
    private FrameLayout adContainer;
    /**
     * True when the clean was done recently. In that case no scan runs, the screen goes straight
     * to the done state, and the timestamp is not renewed.
     */
    private boolean wasOptimized;
    private CleanJunkService junkService;
    /**
     * Set once the bind request succeeds, so onDestroy unbinds only then.
     */
    private boolean serviceBound = false;
    /**
     * The same list instance is given to JunkAdapter, so onScanComplete refills it in place rather
     * than replacing it.
     */
    private List<Section> junkItems;
    private JunkAdapter junkAdapter;
    private ImageView scanIcon;
    /**
     * The listener is set before startScan so that callbacks from the scan reach this activity.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            CleanJunkService.CleanJunkBinder binder = (CleanJunkService.CleanJunkBinder) service;
            junkService = binder.getService();
            junkService.setListener(CleanMasterActivity.this);
            junkService.startScan();
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            junkService.setListener(null);
            junkService = null;
            serviceBound = false;
        }
    };
    /**
     * Running byte total. Scan section sizes are added in onScanComplete, checkbox changes add or
     * subtract, and a small scan result resets it to 0 so the cleaned text shows no size.
     */
    private long totalSize = 0;
    private ScanView scanView;
    private boolean cleaning = false;
    private InterstitialAd adManager;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clean_master);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryOrange));
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(this::onNavigateBack);

        // Same key under which showOptimizedState saves a timestamp; the answer decides between
        // scanning and the done state.
        wasOptimized = PrefsManager.getInstance().isDoneRecently("optimize_junk_files");
        // Loaded now but with showOnLoad off, so it is shown only from onBackPressed.
        adManager = InterstitialAd.with(this)
                .setShowOnLoad(false)
                .setAdUnitId(getString(R.string.admob_full_id));
        adManager.load();
        rootLayout = findViewById(R.id.constraint_layout);
        junkSizeText = findViewById(R.id.text_junk_size);
        junkUnitText = findViewById(R.id.text_junk_unit);
        statusText = findViewById(R.id.text_status);
        junkFoundText = findViewById(R.id.text_junk_found);
        recyclerView = findViewById(R.id.recycler_view);
        cleanButton = findViewById(R.id.btn_clean);
        cleanButton.setOnClickListener(this::onCleanClicked);
        apkSizeText = findViewById(R.id.text_apk_size);
        cacheSizeText = findViewById(R.id.text_cache_size);
        logSizeText = findViewById(R.id.text_log_size);
        cleanImage = findViewById(R.id.image_clean);
        progressBar = findViewById(R.id.circle_progress);
        backgroundView = findViewById(R.id.background);
        adContainer = findViewById(R.id.fl_native_ad);
        scanIcon = findViewById(R.id.ic_scan);

        scanView = findViewById(R.id.scan_view);
        scanView.setAnimationEnabled(true);
        scanView.setSpeed(8000.0F);
        scanView.start();

        // Placeholder sections with ids 0, 1, 3 and 2 in display order; onScanComplete replaces
        // them with the service's sections.
        junkItems = new ArrayList<>();
        junkItems.add(new Section(0, getString(R.string.system_cache), false));
        junkItems.add(new Section(1, getString(R.string.apk_clean), false));
        junkItems.add(new Section(3, getString(R.string.log_clean), false));
        junkItems.add(new Section(2, getString(R.string.tmp_clean), false));

        // No saved state is passed, so expansion state is not restored after recreation.
        RecyclerViewExpandableItemManager expMgr = new RecyclerViewExpandableItemManager(null);
        junkAdapter = new JunkAdapter(this, expMgr, junkItems);
        junkAdapter.setListener(new JunkAdapter.JunkExpandListener() {
            @Override
            public void onSelectionRefreshed() {
                // The clean button is shown while at least one section has its checked flag set,
                // and hidden when none has.
                boolean hasChecked = false;
                for (Section item : junkItems) {
                    if (item.checked) {
                        hasChecked = true;
                        break;
                    }
                }

                if (hasChecked) {
                    cleanButton.setVisibility(View.VISIBLE);
                } else {
                    cleanButton.setVisibility(View.GONE);
                }
            }

            @SuppressLint({"SetTextI18n", "DefaultLocale"})
            @Override
            public void onSizeChanged(long total, boolean checked) {
                // Example: with totalSize 5000, unchecking a 2000-byte entry leaves 3000, and the
                // button reads the clean label with 3000 formatted in brackets.
                if (checked) {
                    totalSize += total;
                } else {
                    totalSize -= total;
                }

                cleanButton.setText(getString(R.string.clean) + " (" + SizeFormatter.formatSize(totalSize) + ")");
            }
        });

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(expMgr.createWrappedAdapter(junkAdapter));
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        expMgr.attachRecyclerView(recyclerView);
        expMgr.expandGroup(0);

        // When recently cleaned, the service is skipped and the done state shows after 2 s.
        // Otherwise binding creates the service if needed, and the scan starts in
        // onServiceConnected.
        if (wasOptimized) {
            new Handler().postDelayed(this::showDoneState, 2000);
        } else {
            Intent intent = new Intent(this, CleanJunkService.class);
            serviceBound = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private void onNavigateBack(View view) {
        onBackPressed();
    }

    private void onCleanClicked(View view) {
        startCleaning();
    }


    /**
     * Done path used only when no scan ran. It gives the same visuals as the small-result branch
     * of onScanComplete, then runs the optimized animation.
     */
    private void showDoneState() {
        scanView.stop();
        scanView.setVisibility(View.GONE);
        junkFoundText.setVisibility(View.INVISIBLE);
        statusText.setTextColor(Color.WHITE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ContextCompat.getColor(this, ThemeResources.getThemeColor()));
        }
        backgroundView.setBackgroundResource(ThemeResources.getThemeDrawable());

        rootLayout.findViewById(R.id.image_done).setVisibility(View.VISIBLE);
        showOptimizedState();
    }

    /**
     * Called from the clean button. With no connected service or a zero cache total it goes
     * straight to the optimized state. Otherwise it shows the cleaning layout and starts the
     * service's clean only once the layout transition ends.
     */
    private void startCleaning() {
        scanIcon.clearAnimation();
        boolean hasJunks = false;
        // A null service, before connection or after disconnection, counts as no junk.
        if (junkService != null && junkService.getTotalCacheSize() > 0) {
            hasJunks = true;
        }

        if (!hasJunks) {
            showOptimizedState();
        } else {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(ContextCompat.getColor(this, ThemeResources.getThemeColor()));
            }
            backgroundView.setBackgroundResource(ThemeResources.getThemeDrawable());
            // Smaller than the scanned layout's 42ssp and 16ssp, to fit the cleaning layout.
            junkSizeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen._32ssp));
            junkUnitText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen._14ssp));
            // The value is printed with one decimal, so 12.345 shows as 12.3 next to its unit
            // label.
            junkSizeText.setText(String.format("%.1f", SizeFormatter.toSizeValue(totalSize).value));
            junkUnitText.setText(SizeFormatter.toSizeValue(totalSize).unit);
            cleanImage.setBackgroundResource(R.drawable.image_clean);
            ConstraintSet set = new ConstraintSet();
            // Target constraints come from another layout file; beginDelayedTransition must run
            // before applyTo so that the change is animated.
            set.clone(this, R.layout.activity_clean_cleaning);
            AutoTransition transition = new AutoTransition();

            transition.addListener(new Transition.TransitionListener() {
                @Override
                public void onTransitionStart(@NonNull Transition transition) {

                }

                @Override
                public void onTransitionEnd(@NonNull Transition transition) {
                    // Cleaning waits for the layout change to finish and gets the same list the
                    // adapter displays.
                    junkService.startClean(junkItems);
                }

                @Override
                public void onTransitionCancel(@NonNull Transition transition) {

                }

                @Override
                public void onTransitionPause(@NonNull Transition transition) {

                }

                @Override
                public void onTransitionResume(@NonNull Transition transition) {

                }
            });
            TransitionManager.beginDelayedTransition(rootLayout, transition);
            set.applyTo(rootLayout);
            statusText.setText(R.string.cleaning);
            statusText.setTextColor(Color.WHITE);
            Animation rotate = AnimationUtils.loadAnimation(this, R.anim.junk_clean);
            cleanImage.startAnimation(rotate);
            cleanImage.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        // Unbinds only when the bind request succeeded; resetting the flag keeps a second call
        // from unbinding again.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
        super.onDestroy();
    }

    @SuppressLint({"DefaultLocale", "SetTextI18n"})
    public void onScanComplete(List<Section> junkItems) {
        for (Section item : junkItems) {
            totalSize += item.totalSize;
        }

        if (!wasOptimized && totalSize >= 1024000) {
            // Text is enlarged for the scanned layout; startCleaning shrinks it again.
            junkSizeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen._42ssp));
            junkUnitText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen._16ssp));
            junkFoundText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen._14ssp));
            junkFoundText.setTextColor(ContextCompat.getColor(this, R.color.white_70));
            ConstraintSet set = new ConstraintSet();
            set.clone(this, R.layout.activity_clean_scanned);
            TransitionManager.beginDelayedTransition(this.rootLayout);
            set.applyTo(this.rootLayout);
            // Refilled in place because the adapter holds this same list; the parameter shadows
            // the field, hence the this prefix.
            this.junkItems.clear();
            this.junkItems.addAll(junkItems);
            this.junkItems.get(0).expanded = true;
            junkAdapter.notifyDataSetChanged();

            long cacheSize = 0;
            if (junkService != null) {
                cacheSize = junkService.getTotalCacheSize();
            }
            // The label uses the service's total, not the summed totalSize.
            cleanButton.setText(getString(R.string.clean) + " (" + SizeFormatter.formatSize(cacheSize) + ")");
            AnimUtils.startSlideAnimation(scanIcon, getApplicationContext());
        } else {
            // Zeroed so that showCleanedState shows the cleaned text without a size.
            totalSize = 0;
            scanView.stop();
            scanView.setVisibility(View.GONE);
            junkFoundText.setVisibility(View.INVISIBLE);
            statusText.setTextColor(Color.WHITE);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(ContextCompat.getColor(this, ThemeResources.getThemeColor()));
            }
            backgroundView.setBackgroundResource(ThemeResources.getThemeDrawable());

            rootLayout.findViewById(R.id.image_done).setVisibility(View.VISIBLE);
            showOptimizedState();
        }
    }

    /**
     * Shared end step for every path. It hides the size and clean images and runs the circular
     * progress from 0 to 100 over 600 ms. Then it shows the done image and the cleaned layout,
     * saving the recent-clean timestamp only when none was current.
     */
    private void showOptimizedState() {
        rootLayout.setBackgroundColor(Color.WHITE);
        statusText.setText(R.string.optimized);
        junkSizeText.setVisibility(View.GONE);
        junkUnitText.setVisibility(View.GONE);
        cleanImage.clearAnimation();
        cleanImage.setVisibility(View.INVISIBLE);
        findViewById(R.id.ic_clean).setVisibility(View.INVISIBLE);

        ValueAnimator animator = ValueAnimator.ofInt(0, 100);
        animator.setDuration(600);
        animator.addUpdateListener(animation -> updateDoneProgress(animation));

        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                rootLayout.findViewById(R.id.image_done).setVisibility(View.VISIBLE);
                showCleanedState();
                // Not renewed when the screen opened in the done state, so repeat visits do not
                // extend the recent window.
                if (!wasOptimized) {
                    PrefsManager.getInstance().saveTimestamp("optimize_junk_files");
                }
            }
        });
        animator.start();
    }

    private void updateDoneProgress(ValueAnimator animation) {
        // ofInt yields Integer values, so the cast is exact; the status text is reset on every
        // frame.
        int value = (int) animation.getAnimatedValue();
        progressBar.setProgress(value);
        statusText.setText(R.string.optimized);
    }

    /**
     * Final step. It sets the result line, either the formatted total followed by the cleaned
     * label or the label alone when totalSize is 0, then animates to the cleaned layout.
     */
    private void showCleanedState() {
        statusText.setAllCaps(true);
        if (totalSize == 0) {
            junkFoundText.setText(R.string.junk_cleaned);
        } else {
            junkFoundText.setText(SizeFormatter.formatSize(totalSize) + " " + getString(R.string.junk_cleaned));
        }
        junkFoundText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen._14ssp));
        junkFoundText.setTextColor(ContextCompat.getColor(this, R.color.white_70));
        ConstraintSet set = new ConstraintSet();
        set.clone(this, R.layout.activity_clean_cleaned);
        AutoTransition transition = new AutoTransition();

        transition.addListener(new Transition.TransitionListener() {
            @Override
            public void onTransitionStart(@NonNull Transition transition) {

            }

            @Override
            public void onTransitionEnd(@NonNull Transition transition) {
                // The native ad is loaded into adContainer only after the cleaned layout has
                // settled.
                statusText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen._22ssp));

                AdLoader adLoader = new AdLoader.AdLoaderBuilder(getApplicationContext())
                        .setAdUnitId(getString(R.string.admob_native_id))
                        .setLayout(R.layout.layout_admob_native)
                        .setContainer(adContainer)
                        .build();
                adLoader.load();
            }

            @Override
            public void onTransitionCancel(@NonNull Transition transition) {

            }

            @Override
            public void onTransitionPause(@NonNull Transition transition) {

            }

            @Override
            public void onTransitionResume(@NonNull Transition transition) {

            }
        });
        TransitionManager.beginDelayedTransition(rootLayout, transition);
        set.applyTo(rootLayout);
    }

    @Override
    public void onCleanFinished(Context context, long totalSize) {
        new Handler().postDelayed(this::onOptimizeFinished, 2000);
    }

    private void onOptimizeFinished() {
        showOptimizedState();
    }

    @Override
    public void onBackPressed() {
        // Intents with the action ACTION_CLEAN close without the interstitial; any other or
        // missing action calls show on it first.
        if (getIntent().getAction() == null || !"ACTION_CLEAN".equals(getIntent().getAction())) {
            if (adManager != null) {
                adManager.show();
            }
            super.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onScanStart(Context context) {

    }

    @SuppressLint("DefaultLocale")
    @Override
    public void onScanProgress(Context context, String filePath, int type, String fileSize) {
        // The status shows the current file path; the headline uses the service's running total
        // rather than the fileSize argument.
        statusText.setText(filePath);
        long cacheSize = 0;
        if (junkService != null) {
            cacheSize = junkService.getTotalCacheSize();
        }
        Rating rating = SizeFormatter.toSizeValue(cacheSize);
        junkSizeText.setText(String.format("%.1f", rating.value));
        junkUnitText.setText(rating.unit);
        // Type 2 has no label of its own, so it updates only the headline.
        switch (type) {
            case 0:
                cacheSizeText.setText(fileSize);
                break;
            case 1:
                apkSizeText.setText(fileSize);
                break;
            case 3:
                logSizeText.setText(fileSize);
                break;
        }
    }

    @Override
    public void onScanFinished(Context context, List<Section> junkItems) {
        scanView.stop();
        // Results are handled 1.6 s after the scan view stops.
        new Handler().postDelayed(() -> onScanCompleteDelayed(junkItems), 1600);
    }

    private void onScanCompleteDelayed(List<Section> junkItems) {
        onScanComplete(junkItems);
    }

    @Override
    public void onCleanStart(Context context) {

    }
}
