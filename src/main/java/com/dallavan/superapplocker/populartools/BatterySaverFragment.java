/*
 * Runs a battery-saver screen in three stages. First, initViews binds to BatterySaverService,
 * which starts a scan once connected and reports back through onAppsLoaded; after a delay the apps
 * it found are listed. Next, the optimize button kills background apps on a worker thread while
 * animations step through each selected app's icon. Last, an optimized state appears and a native
 * ad loads. Each stage swaps in another constraint layout with a delayed transition on the same
 * root layout. The bound and optimizing flags are shared by the lifecycle and navigation methods,
 * so the service is unbound at most once and leaving is blocked mid-optimization.
 */
package com.dallavan.superapplocker.populartools;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.transition.AutoTransition;
import android.support.transition.Transition;
import android.support.transition.TransitionManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import applock.cleaner.application.lock.R;

import com.dallavan.core.AdLoader;
import com.dallavan.superapplocker.base.BaseFragment;
import com.dallavan.superapplocker.listener.ReloadListener;
import com.dallavan.superapplocker.model.AppNameItem;
import com.dallavan.superapplocker.populartools.adapters.AppCleanAdapter;
import com.dallavan.superapplocker.populartools.service.BatterySaverService;
import com.dallavan.superapplocker.util.AnimUtils;
import com.dallavan.superapplocker.util.DebugLog;
import com.dallavan.superapplocker.util.PrefsManager;
import com.dallavan.superapplocker.util.SystemInfo;
import com.dallavan.superapplocker.util.ThemeResources;
import com.dallavan.superapplocker.view.SpinnerLoaderView;
import com.dinuscxj.progressbar.CircleProgressBar;

import java.util.ArrayList;
import java.util.List;

/**
 * Registered as the service's listener on connect; of the three callbacks, only onAppsLoaded does
 * any work.
 */
public class BatterySaverFragment extends BaseFragment implements
        BatterySaverService.BatterySaverListener {

    private ConstraintLayout rootLayout;
    private SpinnerLoaderView scanner;
    private TextView statusText;
    private RecyclerView recyclerView;
    private TextView appCountText;
    private View optimizeButton;
    private View background;
    private ImageView appIcon;
    private CircleProgressBar progressRing;
    private ImageView batteryIcon;
    private ImageView batteryAnimIcon;
    private ImageView scanIcon;
    private FrameLayout adContainer;
    private BatterySaverService service;
    private ReloadListener callback;
    /**
     * Set once the bind request succeeds; onBackPressed, releaseService and onDestroy check it so
     * unbindService is never called twice.
     */
    private boolean bound = false;
    private List<AppNameItem> appList;
    private AppCleanAdapter adapter;
    /**
     * Count of selected apps: set to the list size in showScanResult and moved by one on each
     * toggle. It also sets how many times the optimize animations run and the denominator of the
     * status text.
     */
    private int appCount;
    /**
     * True when the optimize timestamp is less than 48 hours old. It shortens the scan delay,
     * skips the app list, and stops the timestamp from being saved again.
     */
    private boolean wasOptimized;
    /**
     * On connect the listener is set before startScan, so results from that scan reach this
     * fragment. On disconnect the listener is cleared and bound is reset.
     */
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            BatterySaverService.BatterySaverBinder binder = (BatterySaverService.BatterySaverBinder) service;
            BatterySaverFragment.this.service = binder.getService();
            BatterySaverFragment.this.service.setListener(BatterySaverFragment.this);
            BatterySaverFragment.this.service.startScan();
            bound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            BatterySaverFragment.this.service.setListener(null);
            BatterySaverFragment.this.service = null;
            bound = false;
        }
    };
    private boolean started = false;
    /**
     * Set in startOptimize and cleared in showOptimizedResult; while true, optimize clicks and
     * both back paths return early.
     */
    private boolean optimizing = false;

    @SuppressLint("SetTextI18n")
    @Override
    protected void initViews(View rootView) {
        setupToolbar(rootView.findViewById(R.id.toolbar));

        rootLayout = rootView.findViewById(R.id.constraint_layout);
        scanner = rootView.findViewById(R.id.image_scan);
        statusText = rootView.findViewById(R.id.text_status);
        recyclerView = rootView.findViewById(R.id.recycler_view);
        appCountText = rootView.findViewById(R.id.text_num_of_app);
        optimizeButton = rootView.findViewById(R.id.btn_optimize);
        background = rootView.findViewById(R.id.background);
        appIcon = rootView.findViewById(R.id.icon_app);
        progressRing = rootView.findViewById(R.id.circle_progress);
        batteryIcon = rootView.findViewById(R.id.iv_battery);
        batteryAnimIcon = rootView.findViewById(R.id.iv_battery_ani);
        scanIcon = rootView.findViewById(R.id.ic_scan);
        adContainer = rootView.findViewById(R.id.fl_native_ad);
        optimizeButton.setOnClickListener(this::onOptimizeClick);

        // Same key that showOptimizedState saves, so a finished optimization is remembered across
        // visits for the window.
        wasOptimized = PrefsManager.getInstance().isWithin48Hours("optimize_battery_saver");

        appList = new ArrayList<>();
        // The adapter holds this list instance, so showScanResult clears and refills it instead of
        // replacing the field.
        adapter = new AppCleanAdapter(appList);
        adapter.setItemClickListener(this::toggleApp);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(requireContext(), R.anim.layout_animation_slide_right));


        Intent intent = new Intent(getActivity(), BatterySaverService.class);
        // The return value only says whether the bind request was accepted; the scan itself begins
        // later, in onServiceConnected.
        bound = requireActivity().bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    private void onOptimizeClick(View v) {
        startOptimize();
    }

    /**
     * Flips one row and keeps appCount in step. Example: with 3 apps listed, deselecting two
     * leaves appCount 1 and the button visible; deselecting the third gives 0 and hides it.
     */
    private void toggleApp(int position) {
        AppNameItem item = appList.get(position);
        boolean selected = !item.isSelected();
        item.setSelected(selected);
        adapter.notifyItemChanged(position);

        appCount = selected ? appCount + 1 : appCount - 1;
        if (appCount > 0) {
            optimizeButton.setVisibility(View.VISIBLE);
        } else {
            optimizeButton.setVisibility(View.GONE);
        }
        appCountText.setText(appCount + " " + getString(R.string.apps));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_battery_save;
    }

    /**
     * Index into selectedApps of the icon now shown; reset to 0 for each run and advanced on every
     * animation repeat.
     */
    private int repeatIndex = 0;

    /**
     * Order matters here: the killing thread starts, the selected apps are collected, and then the
     * cleaning layout is applied with a transition whose end callback starts all the animations.
     */
    private void startOptimize() {
        if (optimizing) {
            return;
        }

        optimizing = true;
        // Runs alongside the animations; nothing waits for it to finish before the optimized state
        // is shown.
        new Thread(this::killBackgroundApps).start();
        List<AppNameItem> selectedApps = new ArrayList<>();
        for (AppNameItem item : appList) {
            if (item.isSelected()) {
                selectedApps.add(item);
            }
        }

        resetStatusBarColor();
        background.setBackgroundResource(ThemeResources.getThemeDrawable());
        batteryIcon.setImageResource(R.drawable.battery_anim);
        batteryIcon.setVisibility(View.GONE);
        batteryAnimIcon.setBackgroundResource(R.drawable.battery_anim);
        // The cast works because battery_anim was just set as the background; the frames start
        // only once the transition ends.
        final AnimationDrawable animationDrawable = (AnimationDrawable) batteryAnimIcon.getBackground();
        ConstraintSet cloneSet = new ConstraintSet();
        cloneSet.clone(getContext(), R.layout.fragment_battery_save_cleaning);
        AutoTransition transition = new AutoTransition();
        transition.addListener(new Transition.TransitionListener() {
            @Override
            public void onTransitionStart(@NonNull Transition transition) {

            }

            @SuppressLint("SetTextI18n")
            @Override
            public void onTransitionEnd(@NonNull Transition transition) {
                animationDrawable.start();
                statusText.setText(getString(R.string.stop_draining_apps) + " 0/" + appCount);
                statusText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen._16ssp));
                ValueAnimator progressValueAnimator = ValueAnimator.ofInt(0, 100);
                progressValueAnimator.setRepeatMode(ValueAnimator.RESTART);
                // appCount - 1 repeats give appCount runs of 600 ms each, so 4 apps take about
                // 2400 ms, and the ring fills 0 to 100 once per app.
                progressValueAnimator.setRepeatCount(appCount - 1);
                progressValueAnimator.addUpdateListener(animation -> updateProgress(animation));
                long duration = 600;
                progressValueAnimator.setDuration(duration);

                View circleView = rootLayout.findViewById(R.id.view_circle);
                // Vertical distance from the icon's centre to the circle's centre, so each slide
                // carries the icon onto the circle; the height halves use integer division.
                float translation = circleView.getY() + circleView.getHeight() / 2 - appIcon.getY() - appIcon.getHeight() / 2;
                repeatIndex = 0;
                // Needs at least one selected app, which holds when the button was reached with
                // appCount above zero.
                appIcon.setImageDrawable(selectedApps.get(0).getIcon());
                ObjectAnimator slideAnimator = ObjectAnimator.ofFloat(appIcon, "translationY", translation);
                slideAnimator.setDuration(duration);
                slideAnimator.setRepeatMode(ObjectAnimator.RESTART);
                slideAnimator.setRepeatCount(appCount - 1);
                slideAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationRepeat(Animator animation) {
                        super.onAnimationRepeat(animation);
                        // Each repeat marks one more app done in the "n/appCount" text; the size
                        // check keeps the icon lookup in range if appCount exceeds the number of
                        // selected apps.
                        repeatIndex++;
                        statusText.setText(getString(R.string.stop_draining_apps) + " " + repeatIndex + "/" + appCount);
                        if (repeatIndex < selectedApps.size()) {
                            appIcon.setImageDrawable(selectedApps.get(repeatIndex).getIcon());
                        }
                    }
                });
                ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(appIcon, "alpha", 0f, 1f, 0f);
                alphaAnimator.setDuration(duration);
                alphaAnimator.setRepeatMode(ValueAnimator.RESTART);
                alphaAnimator.setRepeatCount(appCount - 1);
                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.playTogether(slideAnimator, alphaAnimator);
                // play with no before/after link starts the progress animator together with the
                // other two, and the set ends once all three finish.
                animatorSet.play(progressValueAnimator);
                animatorSet.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        appIcon.setVisibility(View.GONE);
                        animationDrawable.stop();
                        batteryIcon.setImageResource(R.drawable.ic_battery_optimize);
                        showOptimizedState();
                    }
                });
                animatorSet.start();

            }

            private void updateProgress(ValueAnimator animation) {
                int animatedValue = (int) animation.getAnimatedValue();
                progressRing.setProgress(animatedValue);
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
        // beginDelayedTransition must precede applyTo, or the constraint change would snap into
        // place without animating.
        TransitionManager.beginDelayedTransition(rootLayout, transition);
        cloneSet.applyTo(rootLayout);
        // Stops the slide animation that showScanResult started on the scan icon.
        scanIcon.clearAnimation();
    }

    private void killBackgroundApps() {
        SystemInfo.killBackgroundApps(getContext());
    }

    /**
     * The early return guards against the fragment having been detached while earlier animations
     * ran. Over 500 ms the ring fills while the battery icons fade out and the done icon fades in;
     * at the end the result layout is shown.
     */
    private void showOptimizedState() {
        if (getContext() == null || !isAdded()) {
            return;
        }
        View doneIcon = rootLayout.findViewById(R.id.image_done);
        statusText.setText(R.string.optimized);
        ValueAnimator valueAnimator = ValueAnimator.ofInt(0, 100);
        valueAnimator.setDuration(500);
        valueAnimator.addUpdateListener(animation -> updateDoneAnimation(doneIcon, animation));
        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                batteryIcon.setVisibility(View.GONE);
                batteryAnimIcon.setVisibility(View.GONE);
                showOptimizedResult();
                // Saved only when no recent timestamp existed, so optimizing again inside the
                // window does not push its start later.
                if (!wasOptimized) {
                    PrefsManager.getInstance().saveTimestamp("optimize_battery_saver");
                }
            }
        });
        valueAnimator.start();
    }

    private void updateDoneAnimation(View doneIcon, ValueAnimator animation) {
        int animatedValue = (int) animation.getAnimatedValue();
        progressRing.setProgress(animatedValue);
        // Opacities mirror each other, e.g. value 25 gives the battery icons 0.75 and the done
        // icon 0.25.
        batteryIcon.setAlpha((100 - animatedValue) / 100f);
        batteryAnimIcon.setAlpha((100 - animatedValue) / 100f);
        doneIcon.setAlpha(animatedValue / 100f);
        statusText.setText(R.string.optimized);
    }

    private void showOptimizedResult() {
        // Cleared here rather than at the end of the animations, so back navigation works again as
        // soon as the result appears.
        optimizing = false;
        ConstraintSet cloneSet = new ConstraintSet();
        cloneSet.clone(getContext(), R.layout.fragment_battery_save_cleaned);
        AutoTransition transition = new AutoTransition();
        transition.addListener(new Transition.TransitionListener() {
            @Override
            public void onTransitionStart(@NonNull Transition transition) {
                // The ad container is made visible at the start so the transition lays it out; the
                // ad is requested only at the end, and only while the fragment is attached.
                adContainer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onTransitionEnd(@NonNull Transition transition) {
                if (isAdded()) {
                    new AdLoader.AdLoaderBuilder(requireContext())
                            .setAdUnitId(getString(R.string.admob_native_id))
                            .setLayoutId(R.layout.layout_admob_native)
                            .setContainer(adContainer)
                            .build()
                            .load();

                    statusText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen._24ssp));
                }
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
        cloneSet.applyTo(rootLayout);
        statusText.setTextColor(Color.WHITE);
        statusText.setAllCaps(true);

        appCountText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen._15ssp));
        appCountText.setText(R.string.battery_was_optimized);
        appCountText.setTextColor(Color.parseColor("#b7ffffff"));
    }

    /**
     * Reached after the delay in onAppsLoaded, so attachment is checked again. A recent
     * optimization or an empty scan skips straight to the optimized state without any killing
     * step.
     */
    @SuppressLint("SetTextI18n")
    private void showScanResult(List<AppNameItem> appList) {
        if (getContext() == null || !isAdded()) {
            return;
        }
        scanner.stopAnimation();
        scanner.setVisibility(View.GONE);

        if (wasOptimized || appList.isEmpty()) {
            DebugLog.d("xxxxxx", wasOptimized + " - " + appList.size());
            showOptimizedState();
            return;
        }

        setStatusBarColor(R.color.colorPrimaryOrange);
        background.setBackgroundResource(R.drawable.bg_orange);
        statusText.setText(R.string.consuming_power);
        this.appList.clear();
        this.appList.addAll(appList);
        batteryIcon.setImageResource(R.drawable.ic_battery_scanned);

        // The slide-in animation is reloaded before the data change so the new rows animate in.
        recyclerView.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(requireContext(), R.anim.layout_animation_slide_right));

        adapter.notifyDataSetChanged();

        // Taken from the copied list, which may differ from the parameter of the same name only if
        // the copy failed.
        appCount = this.appList.size();
        ConstraintSet cloneSet = new ConstraintSet();
        cloneSet.clone(getContext(), R.layout.fragment_battery_save_scanned);
        TransitionManager.beginDelayedTransition(rootLayout);
        cloneSet.applyTo(rootLayout);

        appCountText.setText(appCount + " " + getString(R.string.apps));
        // Started here and cleared in startOptimize.
        AnimUtils.startSlideAnimation(scanIcon, getContext());
    }

    @Override
    public void onAppsLoaded(Context context, List<AppNameItem> appList) {
        if (getContext() == null || !isAdded()) {
            return;
        }
        // Example: within the 48-hour window the list step is skipped after 1000 ms; otherwise the
        // apps show after 2000 ms.
        long delay = wasOptimized ? 1000 : 2000;
        // The Handler uses the looper of the thread that calls this method.
        new Handler().postDelayed(() -> postScanResult(appList), delay);
    }

    private void postScanResult(List<AppNameItem> appList) {
        showScanResult(appList);
    }

    @Override
    public void onCleanDone(Context context, int freedByte) {

    }

    @Override
    public void onCleanStatus(Context context, String cleanPackage) {

    }

    public void setCallback(ReloadListener callback) {
        this.callback = callback;
    }

    @Override
    public void onDestroy() {
        // The host is told to reload before the service is unbound and the fragment destroyed.
        if (callback != null) {
            callback.onReload();
        }
        // Destroyed without back navigation, e.g. when the activity finishes.
        if (bound) {
            requireActivity().unbindService(connection);
            bound = false;
        }
        super.onDestroy();
    }

    /**
     * The same as onBackPressed without the interstitial ad. Both do nothing while optimization
     * is running.
     */
    public void releaseService() {
        if (optimizing) return;
        resetStatusBarColor();

        if (bound) {
            requireActivity().unbindService(connection);
            bound = false;
        }
        super.onBackPressed();
    }

    @Override
    public void onBackPressed() {
        if (optimizing) return;
        resetStatusBarColor();

        if (bound) {
            requireActivity().unbindService(connection);
            bound = false;
        }
        // The interstitial is shown only when the host is PopularToolsActivity; other hosts just
        // go back.
        if (requireActivity() instanceof PopularToolsActivity) {
            ((PopularToolsActivity) requireActivity()).showInterstitialAd();
        }
        super.onBackPressed();
    }
}
