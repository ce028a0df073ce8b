/*
 * Drives a phone boost screen by binding to PhoneBoostService, registering this fragment as its
 * listener and telling it to scan, then animating the result. The service's app list reaches
 * onAppsLoaded, which waits 1 or 2 seconds and passes it to handleAppList. An empty list, or a
 * boost that PrefsManager reports as within 12 hours, only fades the background and goes straight
 * to showDoneState. Any other list sets scanDuration and runs startScan, whose animators cycle app
 * icons, count progress and shift background and status bar colors before showDoneState and then
 * showCleanedState. The scanning flag blocks back presses during this, and the connected flag
 * decides whether onDestroyView unbinds.
 */
package com.dallavan.superapplocker.populartools;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.ColorRes;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.transition.AutoTransition;
import android.support.transition.Transition;
import android.support.transition.TransitionManager;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import applock.cleaner.application.lock.R;

import com.dallavan.core.AdLoader;
import com.dallavan.superapplocker.base.BaseFragment;
import com.dallavan.superapplocker.listener.DataChangeListener;
import com.dallavan.superapplocker.model.RecentAppItem;
import com.dallavan.superapplocker.populartools.service.PhoneBoostService;
import com.dallavan.superapplocker.util.PrefsManager;
import com.dallavan.superapplocker.util.SystemInfo;
import com.dallavan.superapplocker.util.ThemeResources;
import com.dallavan.superapplocker.view.SpinnerLoaderView;
import com.dinuscxj.progressbar.CircleProgressBar;

import java.util.List;

public class PhoneBoostFragment extends BaseFragment implements PhoneBoostService.PhoneBoostListener {

    private ConstraintLayout layout;
    private TextView statusText;
    private TextView infoText;
    private TextView percentText;
    private TextView percentUnitText;
    private SpinnerLoaderView scanLoader;
    private ImageView cleanImage;
    private CircleProgressBar progressBar;
    private View background;
    private ImageView doneImage;
    private FrameLayout adContainer;
    private Animation scanAnimation;
    private ImageView appIcon;
    private ImageView upgradeImage;

    private DataChangeListener callback;

    private PhoneBoostService boostService;
    /**
     * On connect, the listener is registered before startScan so that no callback from the scan is
     * missed. On disconnect, the listener is cleared and the reference dropped, so later service
     * events do not reach this fragment.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            boostService = ((PhoneBoostService.PhoneBoostBinder) service).getService();
            boostService.setListener(PhoneBoostFragment.this);
            boostService.startScan();
            connected = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            boostService.setListener(null);
            boostService = null;
            connected = false;
        }
    };

    /**
     * True only while the binding made in initViews is held. onServiceConnected also sets it, and
     * onDestroyView clears it after unbinding so a second call does not unbind twice.
     */
    private boolean connected = false;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_phone_boost;
    }

    @Override
    protected void initViews(View root) {
        setStatusBarColor(R.color.colorPrimaryRed);
        setupToolbar(root.findViewById(R.id.toolbar));
        layout = root.findViewById(R.id.constraint_layout);
        statusText = root.findViewById(R.id.text_status);
        infoText = root.findViewById(R.id.text_info);
        percentText = root.findViewById(R.id.text_percent);
        percentUnitText = root.findViewById(R.id.text_percent_unit);
        scanLoader = root.findViewById(R.id.image_scan);
        cleanImage = root.findViewById(R.id.image_clean);
        progressBar = root.findViewById(R.id.circle_progress);
        background = root.findViewById(R.id.background);
        doneImage = root.findViewById(R.id.image_done);
        adContainer = root.findViewById(R.id.fl_native_ad);
        appIcon = root.findViewById(R.id.icon_app);
        upgradeImage = root.findViewById(R.id.ic_phone_upgrade);
        // Read once per view. When true, onAppsLoaded waits 1000 ms instead of 2000, handleAppList
        // skips the icon scan, and showDoneState does not save a new timestamp.
        wasOptimized = PrefsManager.getInstance().isWithin12Hours("optimize_phone_boost");
        scanAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.phone_boost_scan);
        // BIND_AUTO_CREATE starts the service if needed; the scan begins only once
        // onServiceConnected runs. Only a true flag makes onDestroyView unbind; unbinding without
        // a binding would throw.
        connected = requireActivity().bindService(new Intent(getActivity(), PhoneBoostService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private boolean wasOptimized;

    /**
     * Morphs the current layout into the constraints of fragment_phone_boost_cleaned with an
     * AutoTransition. The ad container is made visible when the transition starts. The native ad
     * load and the larger status text wait until it ends, and are applied only if the fragment is
     * still added.
     */
    private void showCleanedState() {
        scanning = false;
        upgradeImage.setVisibility(View.GONE);
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(getContext(), R.layout.fragment_phone_boost_cleaned);
        AutoTransition transition = new AutoTransition();
        transition.addListener(new Transition.TransitionListener() {
            @Override
            public void onTransitionStart(@NonNull Transition transition) {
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
                            .loadAd();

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
        // beginDelayedTransition must run before applyTo, so that the constraint change is
        // captured and animated instead of applied in one frame.
        TransitionManager.beginDelayedTransition(layout, transition);
        constraintSet.applyTo(layout);

        statusText.setTextColor(Color.WHITE);

        statusText.setAllCaps(true);

        infoText.setVisibility(View.VISIBLE);
        infoText.setText(R.string.msg_memory_was_optimized);
        infoText.setTextColor(Color.parseColor("#b7ffffff"));
    }

    private int colorOf(@ColorRes int res) {
        return ContextCompat.getColor(requireContext(), res);
    }

    /**
     * Requires appList to be non-null and non-empty, because index 0 is read, and requires
     * scanDuration to be set. handleAppList sets both before calling.
     */
    @SuppressLint("SetTextI18n")
    private void startScan() {
        scanning = true;
        percentText.setVisibility(View.VISIBLE);
        percentUnitText.setVisibility(View.VISIBLE);
        upgradeImage.setVisibility(View.GONE);
        // Background apps are killed on a worker thread while the animations run on the main
        // thread.
        new Thread(this::prepareData).start();

        // The size is captured once so that the total shown in the status count stays fixed for
        // the whole scan.
        final int size = appList.size();
        ValueAnimator animator = ValueAnimator.ofInt(0, 100);
        animator.setDuration(scanDuration);
        animator.addUpdateListener(animation -> updateProgress(size, animation));

        // The two background color animators each take half of scanDuration and are chained with
        // before(), giving red to orange to the theme color over the full scan.
        ObjectAnimator statusRedToOrange = ObjectAnimator.ofObject(background, "backgroundColor", new ArgbEvaluator(), colorOf(R.color.colorPrimaryRed), colorOf(R.color.colorPrimaryOrange));
        statusRedToOrange.setDuration(scanDuration / 2);
        statusRedToOrange.addUpdateListener(this::statusBarRedToOrange);

        ObjectAnimator statusOrangeToDone = ObjectAnimator.ofObject(background, "backgroundColor", new ArgbEvaluator(), colorOf(R.color.colorPrimaryOrange), colorOf(ThemeResources.getThemeColor()));
        statusOrangeToDone.setDuration(scanDuration / 2);
        statusOrangeToDone.addUpdateListener(this::statusBarOrangeToDone);

        // The downward offset that brings the icon's bottom edge level with the loader's bottom
        // edge. It reads laid-out positions, so the views must already be measured.
        float distance = scanLoader.getY() + scanLoader.getHeight() - appIcon.getY() - appIcon.getHeight();
        appIndex = 0;
        appIcon.setImageDrawable(appList.get(0).getIcon());
        ObjectAnimator iconHide = ObjectAnimator.ofFloat(appIcon, View.TRANSLATION_Y, distance);
        iconHide.setDuration(300);
        iconHide.setRepeatMode(ValueAnimator.RESTART);
        // Integer division. A scanDuration of 3000 gives 10 repeats, so 11 runs of 300 ms, or 3300
        // ms in all. A scanDuration of 1000 gives 3 repeats, or 1200 ms. Each repeat shows the
        // next app's icon; once appIndex passes the list end, the last icon stays.
        iconHide.setRepeatCount(scanDuration / 300);
        iconHide.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationRepeat(Animator animation) {
                super.onAnimationRepeat(animation);
                appIndex++;
                if (appIndex < appList.size()) {
                    appIcon.setImageDrawable(appList.get(appIndex).getIcon());
                }
            }
        });

        ObjectAnimator imageFadeOutIn = ObjectAnimator.ofFloat(appIcon, View.ALPHA, 0, 1f, 0);
        imageFadeOutIn.setDuration(300);
        imageFadeOutIn.setRepeatMode(ValueAnimator.RESTART);
        imageFadeOutIn.setRepeatCount(scanDuration / 300);

        // With no ordering between the three groups, the icon animators, the color chain and the
        // progress counter all start together. The set's end listener fires after the longest
        // child finishes, then it hides the icon and moves to the done state.
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(iconHide, imageFadeOutIn);
        animatorSet.play(statusRedToOrange).before(statusOrangeToDone);
        animatorSet.play(animator);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                appIcon.setVisibility(View.GONE);
                showDoneState();
            }
        });
        animatorSet.start();
    }

    /**
     * Position in appList of the icon being shown. startScan resets it to 0, and each
     * icon-animation repeat advances it.
     */
    private int appIndex;
    private List<RecentAppItem> appList;

    /**
     * Set true in startScan and false in showCleanedState. onBackPressed ignores presses while it
     * is true. The skip path in handleAppList never sets it.
     */
    private boolean scanning = false;

    private void prepareData() {
        SystemInfo.killBackgroundApps(getContext());
    }

    /**
     * Integer math, multiply first: total 7 at 50 gives 350/100 = 3, shown as 3/7. The scan's
     * animators go on after the fragment is detached, when getString would throw.
     */
    private void updateProgress(int total, ValueAnimator animation) {
        if (!isAdded()) return;
        int value = (int) animation.getAnimatedValue();
        percentText.setText(String.valueOf(value));
        statusText.setText(getString(R.string.optimizing) + " " + total * value / 100 + "/" + total + " " + getString(R.string.apps));
    }

    /**
     * Copies the animated ARGB value onto the status bar. setStatusBarColor needs API 21, hence
     * the version check; the isAdded check covers animators still running after detach.
     */
    private void statusBarRedToOrange(ValueAnimator animation) {
        if (isAdded() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            requireActivity().getWindow().setStatusBarColor((int) animation.getAnimatedValue());
        }
    }

    private void statusBarOrangeToDone(ValueAnimator animation) {
        if (isAdded() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            requireActivity().getWindow().setStatusBarColor((int) animation.getAnimatedValue());
        }
    }

    /**
     * Reached from scan or skip paths; the animators can fire after the fragment is detached, so
     * it and the end of its own animator return early then.
     */
    private void showDoneState() {
        if (getContext() == null || !isAdded()) {
            return;
        }
        // The status bar is reset first so that no color left by the scan's animators remains.
        resetStatusBarColor();
        background.setBackgroundResource(ThemeResources.getThemeDrawable());
        cleanImage.clearAnimation();
        upgradeImage.setVisibility(View.GONE);
        cleanImage.setVisibility(View.GONE);
        // Over 600 ms, the progress ring fills from 0 to 100, the percent text fades out and the
        // done image fades in. When it ends, the view switches to the cleaned layout.
        ValueAnimator animator = ValueAnimator.ofInt(0, 100);
        animator.setDuration(600);
        animator.addUpdateListener(this::updateDoneProgress);

        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (!isAdded()) {
                    return;
                }
                percentText.setVisibility(View.GONE);
                percentUnitText.setVisibility(View.GONE);
                upgradeImage.setVisibility(View.GONE);
                showCleanedState();
                // A timestamp is saved only when none was within the window, so repeat visits
                // inside it do not push the window forward.
                if (!wasOptimized) {
                    PrefsManager.getInstance().saveTimestamp("optimize_phone_boost");
                }
            }
        });
        animator.start();
    }

    private void updateDoneProgress(ValueAnimator animation) {
        int value = (int) animation.getAnimatedValue();
        progressBar.setProgress(value);
        // Linear cross-fade. At value 25 the percent text has alpha 0.75 and the done image has
        // alpha 0.25.
        percentText.setAlpha((100 - value) / 100f);
        percentUnitText.setAlpha((100 - value) / 100f);
        doneImage.setAlpha(value / 100f);
        statusText.setText(R.string.optimized);
    }

    private int scanDuration;

    /**
     * Chooses between two paths: a short skip straight to the done state, or a full icon scan
     * timed by the list size.
     */
    private void handleAppList(List<RecentAppItem> recentAppItems) {
        if (getContext() == null || !isAdded()) {
            return;
        }
        // Skip path. The background fades from red to the theme color over 800 ms, while the
        // status bar follows, then the loader stops and the done state is shown.
        if (wasOptimized || recentAppItems.isEmpty()) {
            infoText.setVisibility(View.INVISIBLE);
            final ObjectAnimator animator = ObjectAnimator.ofObject(background, "backgroundColor", new ArgbEvaluator(), colorOf(R.color.colorPrimaryRed), colorOf(ThemeResources.getThemeColor()));
            animator.setDuration(800);
            animator.addUpdateListener(this::statusBarRedToDone);
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    scanLoader.stopAnimation();
                    scanLoader.setVisibility(View.INVISIBLE);
                    showDoneState();
                }
            });
            animator.start();
            return;
        }
        // Per-app time shrinks as the list grows. For example, 8 apps give 2000 ms, 12 give 2160,
        // 15 give 2700 and 25 give 2500, while 20 apps (3600) and 40 apps (4000) are capped to
        // 3000 below.
        int appSize = recentAppItems.size();
        if (appSize <= 10) {
            scanDuration = appSize * 250;
        } else if (appSize <= 20) {
            scanDuration = appSize * 180;
        } else {
            scanDuration = recentAppItems.size() * 100;
        }

        if (scanDuration > 3000) {
            scanDuration = 3000;
        }

        scanLoader.stopAnimation();
        scanLoader.setVisibility(View.INVISIBLE);

        // appList must be set before startScan, which reads its size and first icon.
        appList = recentAppItems;
        cleanImage.setVisibility(View.VISIBLE);
        cleanImage.startAnimation(scanAnimation);
        startScan();
    }

    private void statusBarRedToDone(ValueAnimator animation) {
        if (isAdded() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            requireActivity().getWindow().setStatusBarColor((int) animation.getAnimatedValue());
        }
    }

    public void setCallback(DataChangeListener callback) {
        this.callback = callback;
    }

    /**
     * Unbinds only if a binding is held. Calling unbindService without one throws
     * IllegalArgumentException.
     */
    @Override
    public void onDestroyView() {
        if (connected) {
            requireActivity().unbindService(serviceConnection);
            connected = false;
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Lets the owner that set the callback refresh its data once this screen is destroyed.
        if (callback != null) {
            callback.onDataChanged();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back presses are swallowed for the whole scan, so the user cannot leave mid-animation.
        if (scanning) {
            return;
        }
        resetStatusBarColor();
        // An interstitial is shown only when the host is PopularToolsActivity, before the normal
        // back handling.
        if (requireActivity() instanceof PopularToolsActivity) {
            ((PopularToolsActivity) requireActivity()).showInterstitialAd();
        }
        super.onBackPressed();
    }

    @Override
    public void onAppsLoaded(Context context, final List<RecentAppItem> apps) {
        if (getContext() == null || !isAdded()) {
            return;
        }
        // new Handler() posts to the looper of the calling thread. handleAppList checks isAdded
        // again, since the fragment may be gone once the delay passes.
        long delay = wasOptimized ? 1000 : 2000;
        new Handler().postDelayed(() -> forwardAppList(apps), delay);
    }

    private void forwardAppList(List<RecentAppItem> apps) {
        handleAppList(apps);
    }

    /**
     * Progress and completion events from the service are not used. The on-screen progress comes
     * from this fragment's own animators.
     */
    @Override
    public void onBoostProgress(Context context, int progress, int scanned) {

    }

    @Override
    public void onBoostDone(Context context, long freedSpace) {

    }
}
