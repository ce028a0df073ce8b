/*
 * Drives a CPU cooler screen through four stages: a timed scan with a sweeping line, a scanned
 * view with a temperature and the running apps, a cooling stage with a spinning fan and falling
 * snow, and a finished view with a native ad. Each stage is reached by cloning the constraints of
 * a separate layout and applying them to the root ConstraintLayout under a transition. The
 * temperature and app list come from a background load. A stored flag records that cooling has run
 * once; when it is set, the scan is shorter and the scanned view and its list are skipped. The
 * optimizing flag blocks repeat cooling and back presses until the finished view is applied.
 */
package com.dallavan.superapplocker.populartools;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.transition.AutoTransition;
import android.support.transition.Transition;
import android.support.transition.TransitionManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import applock.cleaner.application.lock.R;

import com.dallavan.core.AdLoader;
import com.dallavan.superapplocker.base.BaseFragment;
import com.dallavan.superapplocker.model.AppNameItem;
import com.dallavan.superapplocker.populartools.adapters.AppCleanPlainAdapter;
import com.dallavan.superapplocker.util.AnimUtils;
import com.dallavan.superapplocker.util.AppListHelper;
import com.dallavan.superapplocker.util.CpuUtils;
import com.dallavan.superapplocker.util.PrefsManager;
import com.dallavan.superapplocker.util.ThemeResources;

import java.util.ArrayList;
import java.util.List;

public class CpuCoolerFragment extends BaseFragment {
    /**
     * Limit in degrees Celsius above which the temperature counts as high.
     */
    private static final int HIGH_TEMP_LIMIT = 50;

    private ConstraintLayout rootLayout;
    private View background;
    private TextView tempText;
    private TextView tempUnitText;
    private TextView statusText;
    private TextView infoText;
    private RecyclerView recyclerView;
    private ImageView scanImage;
    private ImageView snowImage;
    private FrameLayout adContainer;
    private ScrollView snowContainer;
    private ImageView fallSnow;
    private ImageView fanImage;
    private ImageView scanIcon;

    /**
     * Filled on the main thread by loadData; its size also sets how long the snow drop lasts.
     */
    private List<AppNameItem> items = new ArrayList<>();
    private AppCleanPlainAdapter adapter;
    /**
     * Written by loadData on its background thread and always treated as degrees Celsius.
     */
    private int temperature;
    /**
     * Read once from the stored flag in initViews. showOptimizedResult sets the stored flag but
     * not this field, so the open screen keeps its first-visit path.
     */
    private boolean coolerOptimized;
    private boolean started = false;
    /**
     * True from the start of cooling until showCleanedLayout runs; while true, the cool-down
     * button and back press do nothing.
     */
    private boolean optimizing = false;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_cpu_cooler;
    }

    @Override
    protected void initViews(View v) {

        setStatusBarColor(R.color.colorPrimaryOrange);

        setupToolbar(v.findViewById(R.id.toolbar));

        rootLayout = v.findViewById(R.id.constraint_layout);
        background = v.findViewById(R.id.background);
        tempText = v.findViewById(R.id.text_temp);
        tempUnitText = v.findViewById(R.id.text_temp_unit);
        statusText = v.findViewById(R.id.text_status);
        infoText = v.findViewById(R.id.text_info);
        recyclerView = v.findViewById(R.id.recycler_view);
        scanImage = v.findViewById(R.id.image_scan);
        snowImage = v.findViewById(R.id.image_snow_1);
        adContainer = v.findViewById(R.id.fl_native_ad);
        snowContainer = v.findViewById(R.id.snow_container);
        fallSnow = v.findViewById(R.id.fall_snow);
        fanImage = v.findViewById(R.id.image_fan);
        scanIcon = v.findViewById(R.id.ic_scan);

        v.findViewById(R.id.btn_cool_down).setOnClickListener(this::onCoolDownClick);

        adapter = new AppCleanPlainAdapter(items);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        // Slide-in animation for the list rows; showScanResult sets it again and schedules it when
        // the list is revealed.
        recyclerView.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(requireContext(), R.anim.layout_animation_slide_right));

        coolerOptimized = PrefsManager.getInstance().isFlagSet("optimize_cpu_cooler");

        // The temperature and app list are loaded on a background thread, and the list is filled
        // on the main thread, where the adapter reads it. showScanResult reads them when the timed
        // animator ends and does not wait for this, so on a slow load it can see a zero
        // temperature or an empty list.
        new Thread(this::loadData).start();

        DisplayMetrics displayMetrics = new DisplayMetrics();
        requireActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;

        // Moves the scan line down by the screen height plus 90sdp, so it passes the bottom edge.
        // With REVERSE and INFINITE it sweeps down and back up, 800 ms each way, until cleared.
        Animation scanAnimation = new TranslateAnimation(0, 0, 0, height + getResources().getDimension(R.dimen._90sdp));
        scanAnimation.setDuration(800);
        scanAnimation.setRepeatMode(Animation.REVERSE);
        scanAnimation.setRepeatCount(Animation.INFINITE);
        scanAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            // Counts direction changes: the first reversal (count 1) sets rotation 0, the second
            // sets 180, and so on, so the image flips each time the sweep turns.
            int repeatCount = 0;

            @Override
            public void onAnimationRepeat(Animation animation) {
                repeatCount++;
                if (repeatCount % 2 == 0)
                    scanImage.setRotation(180);
                else
                    scanImage.setRotation(0);
            }
        });
        scanImage.startAnimation(scanAnimation);

        // Used only as a timer: its values are never read, and its end stops the scan line and
        // shows the result.
        ValueAnimator valueAnimator = ValueAnimator.ofInt(0, 100);
        // A visit after cooling has already run gets a 1.5 s scan instead of 3 s.
        if (coolerOptimized)
            valueAnimator.setDuration(1500);
        else
            valueAnimator.setDuration(3000);
        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                scanImage.clearAnimation();
                scanImage.setVisibility(View.GONE);
                showScanResult();
            }
        });
        valueAnimator.start();
    }

    private void onCoolDownClick(View view) {
        startCooling();
    }

    /**
     * Runs on the thread started in initViews; only the list update is posted back to the main
     * looper, where the adapter reads the list.
     */
    private void loadData() {
        temperature = (int) CpuUtils.getCpuUsage();
        // The CPU usage reading is kept only when it is between 11 and 79. Otherwise it becomes 40
        // plus a random value in [0,20), so 5 or 85 turns into a whole number from 40 to 59.
        if (temperature <= 10 || temperature >= 80) temperature = (int) (Math.random() * 20 + 40);
        List<AppNameItem> apps = AppListHelper.getRunningApps();
        new Handler(Looper.getMainLooper()).post(() -> {
            items.clear();
            items.addAll(apps);
            adapter.notifyDataSetChanged();
        });
    }

    /**
     * Final stage: clears optimizing, restyles the texts and snow icon, and animates the root into
     * the cleaned layout's constraints. The native ad is loaded only after that transition ends.
     */
    private void showCleanedLayout() {
        if (getContext() == null) return;
        optimizing = false;
        statusText.setTextColor(Color.WHITE);
        statusText.setAllCaps(true);
        infoText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen._16ssp));
        snowImage.setImageResource(R.drawable.ic_snow);
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(getContext(), R.layout.fragment_cpu_cooler_cleaned);
        AutoTransition autoTransition = new AutoTransition();
        autoTransition.addListener(new Transition.TransitionListener() {
            @Override
            public void onTransitionStart(@NonNull Transition transition) {

            }

            @Override
            public void onTransitionEnd(@NonNull Transition transition) {
                // The fragment may be removed before the transition ends, and requireContext would
                // then throw.
                if (!isAdded()) return;
                adContainer.setVisibility(View.VISIBLE);
                AdLoader adLoader = new AdLoader.AdLoaderBuilder(requireContext())
                        .setAdUnitId(getString(R.string.admob_native_id))
                        .setLayout(R.layout.layout_admob_native)
                        .setContainer(adContainer)
                        .build();
                adLoader.load();

                statusText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen._24ssp));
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
        // beginDelayedTransition must come before applyTo so that the constraint change is
        // captured and animated.
        TransitionManager.beginDelayedTransition(rootLayout, autoTransition);
        constraintSet.applyTo(rootLayout);
    }

    /**
     * Ignored while a cooling run is in progress. It switches to the cleaning constraints and
     * starts the snow fall only when that transition ends.
     */
    private void startCooling() {
        if (optimizing) return;
        optimizing = true;
        statusText.setText(R.string.msg_optimize_cpu);
        resetStatusBarColor();
        background.setBackgroundResource(ThemeResources.getThemeDrawable());
        // Stops the slide animation that showScanResult started on this icon.
        scanIcon.clearAnimation();

        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(getContext(), R.layout.fragment_cpu_cooler_cleaning);
        AutoTransition autoTransition = new AutoTransition();
        autoTransition.addListener(new Transition.TransitionListener() {
            @Override
            public void onTransitionStart(@NonNull Transition transition) {

            }

            @Override
            public void onTransitionEnd(@NonNull Transition transition) {
                startSnowFall();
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
        TransitionManager.beginDelayedTransition(rootLayout, autoTransition);
        constraintSet.applyTo(rootLayout);
    }

    /**
     * Spins the fan and drops a tall snow image by its own height inside snowContainer. When the
     * drop ends, the snow is hidden, the fan stops and the optimized result is shown.
     */
    private void startSnowFall() {
        int appCount = items.size();

        Animation fanAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fan_anim);
        fanImage.startAnimation(fanAnimation);
        snowContainer.setVisibility(View.VISIBLE);
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

        // Sizes the snow image to the screen width at a 240:854 ratio. For example, 1080 px wide
        // gives 1080 × 854 / 240 = 3843 px tall, truncated by the cast.
        int snowHeight = (int) ((float) (displayMetrics.widthPixels * 854) / 240);
        // The snow image's parent must be a RelativeLayout, or this cast throws.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) fallSnow.getLayoutParams();
        layoutParams.height = snowHeight;
        fallSnow.setLayoutParams(layoutParams);
        TranslateAnimation scrollAnimation = new TranslateAnimation(0, 0, 0, snowHeight);
        // 200 ms per running app, so 12 apps give 2400 ms. With no apps the duration is 0 and the
        // drop ends at once.
        scrollAnimation.setDuration(appCount * 200);
        scrollAnimation.setInterpolator(new DecelerateInterpolator());
        scrollAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                snowContainer.setVisibility(View.GONE);
                fanImage.clearAnimation();
                showOptimizedResult();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        // Posted so the scroll runs on a later pass of the main loop, after the container has been
        // made visible.
        snowContainer.post(new SnowScroller(scrollAnimation));
    }

    /**
     * Called when the scan timer ends. With the stored flag set or no apps loaded, it goes
     * straight to the optimized result. Otherwise it replays the list animation, moves to the
     * scanned constraints and shows the temperature.
     */
    @SuppressLint("SetTextI18n")
    private void showScanResult() {
        if (getContext() == null || !isAdded()) return;

        if (coolerOptimized || items == null || items.isEmpty()) {
            showOptimizedResult();
        } else {
            recyclerView.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(requireContext(), R.anim.layout_animation_slide_right));
            adapter.notifyDataSetChanged();
            recyclerView.scheduleLayoutAnimation();

            ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.clone(getContext(), R.layout.fragment_cpu_cooler_scanned);
            TransitionManager.beginDelayedTransition(rootLayout);
            constraintSet.applyTo(rootLayout);
            // temp_unit 0 means Celsius and any other value shows Fahrenheit. For example, 45 °C
            // becomes 45 × 1.8 + 32 = 113 °F.
            int tempUnit = PrefsManager.getInstance().getInt("temp_unit", 0);
            if (tempUnit == 0) {
                tempUnitText.setText("°C");
                tempText.setText(temperature + "");
            } else {
                tempUnitText.setText("°F");
                tempText.setText((int) (temperature * 1.8 + 32) + "");
            }

            // Compared with the Celsius value whatever unit is shown, so exactly 50 counts as
            // fine. Only the fine branch restores the theme status bar and background.
            if (temperature > HIGH_TEMP_LIMIT) {
                infoText.setText(R.string.cpu_temperature_is_high);
            } else {
                resetStatusBarColor();
                background.setBackgroundResource(ThemeResources.getThemeDrawable());
                infoText.setText(R.string.cpu_temperature_is_fine);
            }

            // The scan icon keeps sliding until startCooling clears it.
            AnimUtils.startSlideAnimation(scanIcon, getContext());
        }
    }

    /**
     * Shows the finished view and its text. On a first run it stores the flag, so later visits
     * take the short path, and it reports a drop computed from the temperature. When the flag was
     * already set at start, it shows a plain cooled-down message on a white background.
     */
    @SuppressLint("SetTextI18n")
    private void showOptimizedResult() {
        if (getContext() == null || !isAdded()) return;
        resetStatusBarColor();
        background.setBackgroundResource(ThemeResources.getThemeDrawable());
        showCleanedLayout();
        statusText.setText(R.string.optimized);
        if (coolerOptimized) {
            rootLayout.setBackgroundColor(Color.WHITE);
            statusText.setText(R.string.optimized);
            infoText.setText(R.string.cpu_cooled_down);
        } else {
            PrefsManager.getInstance().setFlag("optimize_cpu_cooler");
            statusText.setText(R.string.optimized);
            // Roughly 5% of the temperature plus 1 to 4 degrees. For example, 50 °C gives 2.5 +
            // [0,3) + 1, which is 3 to 6 after truncation.
            int temperatureDropped = (int) (temperature * 0.05 + Math.random() * 3 + 1);
            int tempUnit = PrefsManager.getInstance().getInt("temp_unit", 0);
            if (tempUnit == 0) {
                infoText.setText(getString(R.string.dropped) + " " + temperatureDropped + "°C");
            } else {
                // A difference converts by the scale factor only, so a 5 °C drop is shown as 9 °F.
                infoText.setText(getString(R.string.dropped) + " " + (int) (temperatureDropped * 1.8) + "°F");
            }
        }
    }

    /**
     * Back is ignored during cooling. Otherwise it restores the status bar and asks the host,
     * which must be a PopularToolsActivity or the cast throws, to show an interstitial before the
     * normal back handling.
     */
    @Override
    public void onBackPressed() {
        if (optimizing) return;
        resetStatusBarColor();
        ((PopularToolsActivity) requireActivity()).showInterstitialAd();
        super.onBackPressed();
    }

    /**
     * Scrolls the snow container to its bottom, then 100 ms later shows the snow image and starts
     * the drop animation handed in by startSnowFall. An exception from the scroll or the post is
     * caught and printed.
     */
    class SnowScroller implements Runnable {
        final TranslateAnimation animation;

        SnowScroller(TranslateAnimation animation) {
            this.animation = animation;
        }

        @Override
        public void run() {
            try {
                snowContainer.fullScroll(View.FOCUS_DOWN);
                snowContainer.postDelayed(this::showSnow, 100);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        private void showSnow() {
            fallSnow.setVisibility(View.VISIBLE);
            fallSnow.startAnimation(this.animation);
        }
    }

}
