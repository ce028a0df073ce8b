/*
 * Lock screen that unlocks with a passcode, a pattern or a fingerprint. setupViews, reached
 * through initViews, first reads the fingerprint state. initLayout then builds the lock view
 * chosen in AppLockSettings and stacks it with the fingerprint view in one FrameLayout, and the
 * toggle button switches which of the two is visible. A correct entry of any kind reaches
 * onUnlockSuccess, which in MODE_DEFAULT stops fingerprint listening, pops the back stack and
 * calls LockStateListener.onUnlocked. A fingerprint lockout starts CountTimeService; its ticks
 * arrive through onIndexSelected, registered via ListenerHolder, to show the countdown and to
 * restart listening when it ends.
 */
package com.dallavan.superapplocker.applock.preview;

import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Handler;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import applock.cleaner.application.lock.R;

import com.dallavan.core.BannerAdBuilder;
import com.dallavan.superapplocker.applock.AppLockHelper;
import com.dallavan.superapplocker.applock.AppLockSettings;
import com.dallavan.superapplocker.base.BaseFragment;
import com.dallavan.superapplocker.base.controller.PasscodeController;
import com.dallavan.superapplocker.base.controller.PatternController;
import com.dallavan.superapplocker.fingerprint.FingerprintCallback;
import com.dallavan.superapplocker.fingerprint.FingerprintChecker;
import com.dallavan.superapplocker.fingerprint.FingerprintController;
import com.dallavan.superapplocker.controller.keypad.AlphaPasscodeController;
import com.dallavan.superapplocker.controller.keypad.ClassicPasscodeController;
import com.dallavan.superapplocker.controller.keypad.KeyPadDrawableController;
import com.dallavan.superapplocker.controller.keypad.KeyPadImageController;
import com.dallavan.superapplocker.controller.keypad.LovePasscodeController;
import com.dallavan.superapplocker.controller.keypad.PasscodeKeyPadController;
import com.dallavan.superapplocker.controller.pattern.PatternAdController;
import com.dallavan.superapplocker.controller.pattern.PatternPhotoController;
import com.dallavan.superapplocker.listener.IndexListener;
import com.dallavan.superapplocker.listener.ListenerHolder;
import com.dallavan.superapplocker.service.CountTimeService;
import com.dallavan.superapplocker.util.DebugLog;
import com.dallavan.superapplocker.util.LockItemRegistry;
import com.dallavan.superapplocker.util.ThemeResources;
import com.dallavan.superapplocker.util.ToastUtil;
import com.dallavan.superapplocker.view.customviewlock.SwirlView;

import java.text.SimpleDateFormat;

import locker.android.lockpattern.widget.LockPatternView;

public class UnlockFragment extends BaseFragment implements FingerprintCallback, IndexListener {
    /**
     * Tag for the DebugLog calls in toggleInputMode.
     */
    private static final String TAG = "a";
    /**
     * The only mode in which onUnlockSuccess does anything; with any other mode a correct entry
     * leaves the screen as it is.
     */
    public static final int MODE_DEFAULT = 0;
    private locker.android.lockpattern.util.SoundPlayer toneSound = null;
    /**
     * mode and listener are plain fields set by newInstance, not fragment arguments, so an
     * instance made through the default constructor has mode 0 and a null listener.
     */
    private int mode;
    private LockStateListener listener;
    private LayoutInflater inflater;
    private Toolbar toolbar;
    /**
     * Style code read from AppLockSettings; setupPasscodeLock or setupPatternLock switches on it.
     */
    private int lockType;
    /**
     * keypadView is the inflated passcode or pattern layout, lockView is that same view once it is
     * placed in contentContainer, and fingerView is the fingerprint panel stacked with it.
     */
    private View keypadView, lockView, fingerView;
    private FrameLayout contentContainer;
    private TextView statusText, countdownText;
    private SwirlView fingerIcon;
    private PatternController patternController;
    private PasscodeController passcodeController;
    private FingerprintController fingerprintController;
    /**
     * fingerprintSupported means a sensor and fingerprintController exist, and
     * fingerprintAvailable also requires enrolled fingers. fingerprintLocked is true from a
     * lockout until onIndexSelected reports that the countdown has ended.
     */
    private boolean fingerprintSupported, fingerprintAvailable, fingerprintLocked;
    private Intent serviceIntent;
    /**
     * Read and written only by getIndex and setIndex; the parameter of the same name in
     * onIndexSelected does not change it.
     */
    private int index;
    /**
     * Background drawables chosen by the stored background index; for example, index 2 selects
     * R.drawable.s3.
     */
    private int[] backgroundIds = new int[]{
            R.drawable.s1, R.drawable.s2, R.drawable.s3, R.drawable.s4, R.drawable.s5,
            R.drawable.s6, R.drawable.s7, R.drawable.s8, R.drawable.s9, R.drawable.s10,
            R.drawable.s11, R.drawable.s12};

    public static UnlockFragment newInstance(int mode, LockStateListener listener) {
        UnlockFragment fragment = new UnlockFragment();
        fragment.mode = mode;
        fragment.listener = listener;
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_start_app;
    }

    @Override
    protected void initViews(View view) {
        setupViews(view);
    }

    private void setupAds(View view) {
        FrameLayout layout = (FrameLayout) view.findViewById(R.id.ad_view);

        new BannerAdBuilder(view.getContext(), layout).setAdSize(com.google.android.gms.ads.AdSize.BANNER)
                .setAdUnitId(view.getContext().getString(R.string.admob_banner_id))
                .load();

    }

    /**
     * Order matters. The inflater must exist before initLayout uses it, and initFingerprint sets
     * the flags that initLayout reads. Only after that is this fragment registered for countdown
     * ticks.
     */
    public void setupViews(View view) {
        toneSound = locker.android.lockpattern.util.SoundPlayer.create(context, R.raw.tone);

        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        // The toolbar is emptied and hidden, so this screen shows no action bar content.
        toolbar.removeAllViews();
        toolbar.setVisibility(View.GONE);

        inflater = LayoutInflater.from(context);

        initFingerprint();

        initLayout(view);

        ListenerHolder.getInstance().setListener(this);
    }

    private void initFingerprint() {
        this.fingerprintSupported = FingerprintChecker.isFingerprintSupported(context);

        // Enrolled fingers are checked through one of two paths. fingerprintController is created
        // only when fingerprintSupported is true, so fingers count as available only then, and
        // any later call guarded by fingerprintAvailable finds the controller.
        if (!AppLockHelper.isModernFingerprintSupported()) {
            this.fingerprintAvailable = this.fingerprintSupported && FingerprintManagerCompat.from(context).
                    hasEnrolledFingerprints();
        } else {
            fingerprintAvailable = fingerprintSupported && FingerprintChecker.isFingerprintEnrolled(context);
        }

        if (this.fingerprintSupported) {
            this.fingerprintController = FingerprintController.create(context, this);
        }
    }

    private void initLayout(View view) {
        this.contentContainer = (FrameLayout) view.findViewById(R.id.viewContent);
        LinearLayout baseLayout = (LinearLayout) view.findViewById(R.id.viewAppLock);

        // A stored index of 1 or more picks from backgroundIds; 0 or a negative value uses the
        // theme drawable.
        if (AppLockSettings.getBackgroundIndex(context) >= 1) {
            baseLayout.setBackground(getResources().
                    getDrawable(backgroundIds[AppLockSettings.getBackgroundIndex(context)]));
        } else {
            baseLayout.setBackgroundResource(ThemeResources.getThemeDrawable());
        }

        int keyguardType = AppLockSettings.getLockMode(context);
        // Inflated with no parent so it can be added to contentContainer later; its ad slot is
        // filled right away.
        this.fingerView = inflater.inflate(R.layout.slide_to_unlock, null);
        setupAds(fingerView);
        this.statusText = (TextView) fingerView.findViewById(R.id.text_unlock);
        this.countdownText = (TextView) fingerView.findViewById(R.id.count_down_view);
        // Cleared so that no countdown shows until onIndexSelected writes one.
        countdownText.setText(null);
        // fingerIcon is looked up and set to ON only on API 21 and above; below that it stays
        // null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.fingerIcon = (SwirlView) fingerView.findViewById(R.id.icon_finger);
            fingerIcon.setState(SwirlView.SwirlState.ON);
        }

        final ImageView changeStyleLock = (ImageView) view.findViewById(R.id.change_style_lock);

        // The toggle is shown only when fingerprint unlock can start at once. Otherwise it is
        // invisible but still takes up its place in the layout.
        if (this.fingerprintAvailable && AppLockSettings.isFingerprintEnabled(context)) {
            changeStyleLock.setImageResource(R.drawable.ic_dialpad_white_24dp);
        } else {
            changeStyleLock.setVisibility(View.INVISIBLE);
        }

        changeStyleLock.setOnClickListener((v) -> toggleInputMode(changeStyleLock, v));

        // 10 selects a passcode lock, 20 a pattern lock
        switch (keyguardType) {
            case LockItemRegistry.TYPE_PASSCODE:
                // Both branches fill lockView, and each lock mode reads its own style setting.
                this.lockType = AppLockSettings.getPasscodeStyle(getContext());

                setupPasscodeLock();
                break;
            case LockItemRegistry.TYPE_PATTERN:
                this.lockType = AppLockSettings.getPatternStyle(getContext());
                setupPatternLock();
                break;
            default:
                break;
        }
        // lockView goes in first and fingerView second, so the fingerprint panel is drawn above
        // the keypad when both are visible.
        this.contentContainer.addView(this.lockView);
        this.contentContainer.addView(this.fingerView);
        // The fingerprint view starts visible only when the sensor is supported, fingers are
        // enrolled and fingerprint unlock is turned on. Otherwise the keypad is visible.
        if (this.fingerprintSupported && this.fingerprintAvailable) {
            if (AppLockSettings.isFingerprintEnabled(context)) {
                this.fingerView.setVisibility(View.VISIBLE);
                this.lockView.setVisibility(View.INVISIBLE);
                this.fingerprintController.startListening();
            } else {
                this.lockView.setVisibility(View.VISIBLE);
                this.fingerView.setVisibility(View.INVISIBLE);
            }
        } else {
            // lockView keeps the visibility it was inflated with.
            fingerView.setVisibility(View.INVISIBLE);
        }

        // Called only after both views are in the container.
        if (listener != null) {
            listener.onViewReady();
        }
    }

    /**
     * Each tap swaps the two stacked views, and the icon shows the other mode: a dialpad while the
     * fingerprint panel is up, a fingerprint while the keypad is up. Listening starts only when
     * fingerprint unlock is available and enabled, and stops whenever fingers are available.
     */
    private void toggleInputMode(ImageView modeToggle, View v) {
        DebugLog.d(TAG, "pad_finger");
        if (fingerView.getVisibility() != View.VISIBLE) {

            fingerView.setVisibility(View.VISIBLE);
            modeToggle.setImageResource(R.drawable.ic_dialpad_white_24dp);
            lockView.setVisibility(View.INVISIBLE);

            if (this.fingerprintAvailable && AppLockSettings.isFingerprintEnabled(context)) {
                this.fingerprintController.startListening();
            }
        } else {
            DebugLog.d(TAG, "pad_dialpad");
            fingerView.setVisibility(View.INVISIBLE);
            lockView.setVisibility(View.VISIBLE);
            modeToggle.setImageResource(R.drawable.ic_fingerprint_white_24dp);

            if (fingerprintAvailable) {
                fingerprintController.stopListening();
            }
        }
    }

    private void setupPatternLock() {
        // Only the classic and modern pattern styles are built; each one gets the stored pattern
        // and the same callbacks.
        switch (this.lockType) {
            case LockItemRegistry.PATTERN_STYLE_CLASSIC:
                this.keypadView = this.inflater.inflate(R.layout.core_pattern_layout_classic,
                        null);
                patternController = new PatternAdController(keypadView, true);
                break;
            case LockItemRegistry.PATTERN_STYLE_MODERN:
                this.keypadView = this.inflater.inflate(R.layout.core_pattern_layout_modern,
                        null);
                patternController = new PatternPhotoController(keypadView, true);
                break;
        }
        this.patternController.setPattern(
                AppLockSettings.getPattern(getContext()));
        this.patternController.setListener(new PatternController.PatternCallback() {
            @Override
            public void onCorrectPattern(LockPatternView lockPatternView) {
                onUnlockSuccess();
            }

            @Override
            public void onWrongPattern(LockPatternView lockPatternView) {
                // A wrong pattern vibrates and shows a warning but leaves the lock screen in
                // place.
                ToastUtil.vibrate(getContext());
                ToastUtil.showWarningToast(getContext(),
                        getString(R.string.incorrect_pass));
            }
        });
        this.lockView = this.keypadView;
    }

    @Override
    public void onResume() {
        // Listening starts again on every resume, and onStop stops it. The two calls have
        // different guards: this one checks fingerprintAvailable, while onStop checks
        // fingerprintSupported.
        if (this.fingerprintAvailable && AppLockSettings.isFingerprintEnabled(context)) {
            fingerprintController.startListening();
        }
        super.onResume();
    }

    @Override
    public void onStop() {
        // fingerprintController exists whenever fingerprintSupported is true, so this guard is
        // enough for the stop call.
        if (this.fingerprintSupported) {
            this.fingerprintController.stopListening();
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    private void setupPasscodeLock() {
        // Six keypad styles. Each inflates its layout and wraps it in a matching controller, which
        // then gets the stored passcode and the listener below.
        switch (this.lockType) {
            case LockItemRegistry.STYLE_CLASSIC:
                this.keypadView = inflater.inflate(R.layout.core_passcode_layout_classic, null);
                passcodeController = new ClassicPasscodeController(keypadView, true, true);

                break;
            case LockItemRegistry.STYLE_MODERN:
                keypadView = inflater.inflate(R.layout.core_passcode_layout, null);
                passcodeController = new PasscodeKeyPadController(keypadView, true, true);
                break;
            case LockItemRegistry.STYLE_IPHONE:
                // With a null root, LayoutInflater ignores attachToRoot, so this returns the
                // inflated layout itself, just as the two-argument calls above do.
                keypadView = this.inflater.inflate(R.layout.core_passcode_layout, null, true);
                passcodeController = new AlphaPasscodeController(keypadView, true, true);
                break;
            case LockItemRegistry.STYLE_PREVIEW:
                keypadView = this.inflater.inflate(R.layout.core_pass_layout, null, true);
                passcodeController = new KeyPadImageController(keypadView, true);
                break;

            case LockItemRegistry.STYLE_CIRCLE:
                keypadView = this.inflater.inflate(R.layout.core_pass_layout, null, true);
                passcodeController = new KeyPadDrawableController(keypadView, true);
                break;
            case LockItemRegistry.STYLE_LOVE:
                keypadView = this.inflater.inflate(R.layout.core_love_layout, null, true);
                passcodeController = new LovePasscodeController(keypadView, true);
                break;
        }
        this.passcodeController.setPasscode(
                AppLockSettings.getPasscode(getContext()));
        this.passcodeController.setListener(new PasscodeController.PasscodeListener() {


            @Override
            public void onDigitEntered(int digit) {
            }

            // A matched passcode counts as an unlock. The incorrect-passcode warning is shown
            // from onPasscodeMismatched.
            @Override
            public void onPasscodeMatched(String passcode) {
                onUnlockSuccess();
            }

            @Override
            public void onPasscodeMismatched(String passcode) {
                ToastUtil.vibrate(getContext());
                ToastUtil.showWarningToast(getContext(),
                        getString(R.string.incorrect_pass));
            }

            @Override
            public void onPasscodeCompleted(String passcode) {

            }
        });
        this.lockView = keypadView;
    }

    /**
     * Listening is stopped before the pop so the sensor is not left waiting once the lock screen
     * is gone. onUnlocked is still called when the fragment has no activity.
     */
    private void onUnlockSuccess() {
        if (mode == MODE_DEFAULT) {
            if (getActivity() != null) {
                if (fingerprintSupported) {
                    fingerprintController.stopListening();
                }
                getActivity().getSupportFragmentManager().popBackStack();
            }
            if (listener != null) {
                listener.onUnlocked();
            }
        }
    }

    public int getMode() {
        return mode;
    }

    /**
     * These two callbacks only show a warning toast and leave the views as they are.
     */
    @Override
    public void onFingerprintUnsupported() {
        ToastUtil.showWarningToastResource(context, R.string.device_not_sp);
    }

    @Override
    public void onFingerprintNotRegistered() {
        ToastUtil.showWarningToastResource(context, R.string.not_registered);
    }

    @Override
    public void onFingerprintAuthenticated(FingerprintManager.CryptoObject cryptoObject) {
        onUnlockSuccess();
    }

    @Override
    public void onFingerprintError(int code, int type, String message) {
        // Ignored once the fragment is no longer added, since the handlers change its views.
        if (isAdded()) {
            switch (type) {
                // Type 456 shows the not-recognized error for 500 ms, then returns to the ready
                // state unless a lockout began in the meantime.
                case 456:
                    statusText.setText(R.string.fingerprint_not_recognized);
                    fingerIcon.transitionTo(SwirlView.SwirlState.ERROR, true);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!fingerprintLocked) {
                                fingerIcon.transitionTo(SwirlView.SwirlState.ON, true);
                                statusText.setText(R.string.use_finger);
                            }
                        }
                    }, 500);
                    return;
                case 566:
                    // When the error is the lockout (7), fingerprint is locked and
                    // CountTimeService is started. That service's ticks come back through
                    // onIndexSelected.
                    if (code == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT) {
                        statusText.setText(R.string.too_many_attemts);
                        fingerprintLocked = true;
                        fingerIcon.transitionTo(SwirlView.SwirlState.ERROR, true);

                        serviceIntent = new Intent(context, CountTimeService.class);
                        context.startService(serviceIntent);
                        return;
                    } else {
                        // Any other code of this type just restores the ready prompt.
                        statusText.setText(R.string.use_finger);
                        return;
                    }
                // Other error types change nothing.
                default:
                    return;
            }
        }
    }

    @Override
    public void onIndexSelected(int index) {
        // A value of 0 or less ends the lockout. The prompt and icon return, the countdown clears,
        // and listening is stopped and then started again 100 ms later.
        if (index <= 0) {
            statusText.setText(R.string.use_finger);
            fingerIcon.transitionTo(SwirlView.SwirlState.ON, true);
            fingerprintLocked = false;
            countdownText.setText(null);

            fingerprintController.stopListening();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    fingerprintController.startListening();
                }
            }, 100);
            return;
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat("mm:ss");
        // Minutes are always printed as 00, so index 7 shows 00:07 and index 75 shows 00:75.
        countdownText.setText(String.format("%02d", 0) + ":" + String.format("%02d", index));
    }

    @Override
    public void onFingerprintIdle() {

    }

    /**
     * onUnlocked is called from onUnlockSuccess and onViewReady from the end of initLayout;
     * onViewReady does nothing unless overridden.
     */
    public interface LockStateListener {

        void onUnlocked();

        void onCancelled();

        default void onViewReady() {
        }
    }
}
