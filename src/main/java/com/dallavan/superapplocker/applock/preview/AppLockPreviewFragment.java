/*
 * Previews the lock screen for one theme position: it paints a background image or theme colour,
 * builds the passcode or pattern keypad for the saved lock mode and style, and stacks it with a
 * fingerprint prompt in one FrameLayout. initView must run fingerprint setup before layout setup,
 * because the layout reads the fingerprint flags and controller that setup fills in. A correct
 * passcode, pattern or fingerprint leads to onUnlockSuccess, which pops the fragment off the back
 * stack and notifies the Callback. Fingerprint errors update the prompt text and icon, and
 * countdown values arriving through IndexListener show the lockout time and re-arm fingerprint
 * listening when they reach zero.
 */
package com.dallavan.superapplocker.applock.preview;

import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import applock.cleaner.application.lock.R;

import com.dallavan.superapplocker.applock.AppLockSettings;
import com.dallavan.superapplocker.base.BaseFragment;
import com.dallavan.superapplocker.base.controller.PasscodeController;
import com.dallavan.superapplocker.base.controller.PatternController;
import com.dallavan.superapplocker.fingerprint.FingerprintChecker;
import com.dallavan.superapplocker.fingerprint.FingerprintCallback;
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

/**
 * Preview AppLock
 */

public class AppLockPreviewFragment extends BaseFragment implements FingerprintCallback, IndexListener {
    public static final int TYPE_NONE = 0;
    private FrameLayout contentView;

    private View passwordView;
    private View fingerprintView;
    private Callback listener;

    private View keypadView;
    private PasscodeController passcodeController;
    private PatternController patternController;

    private LayoutInflater inflater;
    private int lockType;
    private int mode;
    private int attemptCount;
    /**
     * Indexed directly by position when position is 1 or more, so position 1 shows s2 and index 0
     * is never read here; with 12 entries, position must stay below 12.
     */
    private int[] backgroundDrawables = new int[]{R.drawable.s1, R.drawable.s2, R.drawable.s3, R.drawable.s4, R.drawable.s5, R.drawable.s6, R.drawable.s7, R.drawable.s8, R.drawable.s9, R.drawable.s10, R.drawable.s11, R.drawable.s12};
    private TextView unlockText;
    private TextView countDownText;
    private SwirlView fingerprintIcon;
    /**
     * Set on lockout and cleared only in onIndexSelected when the countdown ends; while true, the
     * delayed reset after an unrecognised finger leaves the error state in place.
     */
    private boolean fingerprintLocked;
    private FingerprintController fingerprintHelper;

    /**
     * fingerprintHelper is non-null exactly when fingerprintSupported is true; hasFingerprint can
     * be true only if fingerprintSupported is too.
     */
    private boolean fingerprintSupported;
    private boolean hasFingerprint;
    private Intent countTimeIntent;
    private int position;

    /**
     * The position is carried in the arguments under "position" and read back in onCreateView, so
     * it survives fragment re-creation.
     */
    public static AppLockPreviewFragment newInstance(int position) {

        AppLockPreviewFragment fragment = new AppLockPreviewFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Missing arguments fall back to position 0, which selects the theme colour instead of a
        // background image.
        if (getArguments() != null) {
            position = getArguments().getInt("position", 0);
        } else {
            position = 0;
        }
        DebugLog.d("xxxxxxxxxx", "position" + position);
        return inflater.inflate(R.layout.fragment_preview_app, container, false);
    }

    @Override
    protected void initViews(View view) {
        initView(view);

    }

    @Override
    protected int getLayoutId() {
        return 0;
    }

    private Toolbar toolbar;

    public void initView(View view) {

        this.inflater = LayoutInflater.from(context);

        // Fingerprint setup comes first because setupLayout reads hasFingerprint and starts
        // listening through fingerprintHelper.
        initFingerprint();
        setupLayout(view);

        // Registers this fragment as the IndexListener that receives lockout countdown values in
        // onIndexSelected.
        ListenerHolder.getInstance().setListener(this);
    }


    /**
     * The fingerprint controller is created only when the hardware is supported, and enrolled
     * fingers count only then, so every later use of fingerprintHelper is guarded by
     * fingerprintSupported or hasFingerprint.
     */
    private void initFingerprint() {
        fingerprintSupported = FingerprintChecker.isFingerprintSupported(context);
        hasFingerprint = fingerprintSupported && FingerprintManagerCompat.from(context).hasEnrolledFingerprints();

        if (fingerprintSupported) {
            fingerprintHelper = FingerprintController.create(context, this);
            if (hasFingerprint) {

            }
        }

    }


    private Toolbar appBar;

    private ViewGroup.LayoutParams createLayoutParams() {
        ViewGroup.LayoutParams lp = new ViewPager.LayoutParams();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;

        return lp;
    }


    private void setupLayout(View view) {
        // Stores the previewed position as the current theme before the background is chosen from
        // it.
        AppLockSettings.saveTheme(position, context);
        contentView = (FrameLayout) view.findViewById(R.id.viewContent);
        LinearLayout viewAppLock = (LinearLayout) view.findViewById(R.id.viewAppLock);
        // Positions 1 and up use a drawable from backgroundDrawables; position 0 uses the colour
        // resource from ThemeResources.
        if (position >= 1) {
            viewAppLock.setBackground(getResources().getDrawable(backgroundDrawables[position]));

        } else {
            int color = ThemeResources.getThemeColor();
            viewAppLock.setBackgroundColor(getResources().getColor(color));
        }


        int lockMode = AppLockSettings.getLockMode(context);

        ImageView changeStyleIcon;
        // The fingerprint prompt is built for every device, even when it will stay hidden, because
        // toggleUnlockMode and the error handlers expect its views.
        fingerprintView = inflater.inflate(R.layout.slide_to_unlock, null);
        unlockText = (TextView) fingerprintView.findViewById(R.id.text_unlock);
        countDownText = (TextView) fingerprintView.findViewById(R.id.count_down_view);
        countDownText.setText(null);
        // fingerprintIcon stays null below Lollipop, since SwirlView is only looked up there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            fingerprintIcon = (SwirlView) fingerprintView.findViewById(R.id.icon_finger);
            fingerprintIcon.setState(SwirlView.SwirlState.ON);
        }


        changeStyleIcon = (ImageView) getView().findViewById(R.id.change_style_icon);

        // The switch icon shows the dialpad glyph when the fingerprint view starts in front;
        // otherwise it is made invisible and so cannot be tapped.
        if (hasFingerprint && AppLockSettings.isFingerprintEnabled(context)) {
            changeStyleIcon.setBackground(getResources().getDrawable(R.drawable.ic_dialpad_white_24dp));


        } else {
            changeStyleIcon.setVisibility(View.INVISIBLE);

        }

        changeStyleIcon.setOnClickListener(clickedView -> toggleUnlockMode(changeStyleIcon, clickedView));

        // Each branch sets lockType from the matching saved style and assigns passwordView; any
        // other mode leaves passwordView unset.
        switch (lockMode) {

            case LockItemRegistry.TYPE_PASSCODE:
                lockType = AppLockSettings.getPasscodeStyle(getContext());
                setupPasscodeView();
                break;

            case LockItemRegistry.TYPE_PATTERN:
                lockType = AppLockSettings.getPatternStyle(getContext());
                setupPatternView();
                break;

            default:
                break;
        }


        // Both views fill the same FrameLayout, with the fingerprint view added last so it sits on
        // top; only visibility decides which one the user sees.
        contentView.addView(passwordView);
        contentView.addView(fingerprintView);
        // With enrolled fingers and fingerprint enabled, the fingerprint view starts in front and
        // listening begins at once; with no enrolled fingers the keypad is left as inflated and
        // only the fingerprint view is hidden.
        if (fingerprintSupported && hasFingerprint) {
            if (AppLockSettings.isFingerprintEnabled(context)) {
                fingerprintView.setVisibility(View.VISIBLE);
                passwordView.setVisibility(View.INVISIBLE);
                fingerprintHelper.startListening();
            } else {
                passwordView.setVisibility(View.VISIBLE);
                fingerprintView.setVisibility(View.INVISIBLE);
            }
        } else {
            fingerprintView.setVisibility(View.INVISIBLE);
        }


        // onReset fires after every layout build, once the views and listening state are in place.
        if (listener != null) {
            listener.onReset();
        }
    }


    /**
     * Flips which of the two stacked views is visible and swaps the icon to show the other method,
     * starting or stopping fingerprint listening to match the view now shown.
     */
    private void toggleUnlockMode(ImageView changeStyleIcon, View clickedView) {
        if (fingerprintView.getVisibility() != View.VISIBLE) {
            fingerprintView.setVisibility(View.VISIBLE);
            changeStyleIcon.setBackground(getResources().getDrawable(R.drawable.ic_dialpad_white_24dp));

            passwordView.setVisibility(View.INVISIBLE);
            if (hasFingerprint && AppLockSettings.isFingerprintEnabled(context)) {
                fingerprintHelper.startListening();
            }
        } else {
            fingerprintView.setVisibility(View.INVISIBLE);
            passwordView.setVisibility(View.VISIBLE);
            changeStyleIcon.setBackground(getResources().getDrawable(R.drawable.ic_fingerprint_white_24dp));
            // Guarded by hasFingerprint, which implies fingerprintSupported and so a non-null
            // fingerprintHelper.
            if (hasFingerprint) {
                fingerprintHelper.stopListening();
            }

        }
    }


    /**
     * Classic and modern styles map to different layouts and controllers; the saved pattern is
     * then given to whichever controller was built.
     */
    private void setupPatternView() {

        switch (lockType) {
            case LockItemRegistry.PATTERN_STYLE_CLASSIC:
                keypadView = inflater.inflate(R.layout.core_pattern_layout_classic, null);
                patternController = new PatternAdController(keypadView, true);
                break;
            case LockItemRegistry.PATTERN_STYLE_MODERN:
                keypadView = inflater.inflate(R.layout.core_pattern_layout_modern, null);
                patternController = new PatternPhotoController(keypadView, true);
                break;

        }

        patternController.setPattern(AppLockSettings.getPattern(getContext()));
        patternController.setPatternCallback(new PatternController.PatternCallback() {
            @Override
            public void onCorrectPattern(LockPatternView lockPatternView) {
                onUnlockSuccess();
            }

            @Override
            public void onWrongPattern(LockPatternView lockPatternView) {
                // A wrong pattern only vibrates and warns; nothing is counted here.
                ToastUtil.vibrate(getContext());
                ToastUtil.showWarningToast(getContext(), getString(R.string.incorrect_pass));


            }
        });

        // passwordView is what setupLayout adds and toggles, so it must point at the inflated
        // keypad.
        passwordView = keypadView;
    }


    /**
     * Listening starts again on each resume, matching the stop in onStop, so the sensor is only
     * used while the fragment is visible.
     */
    @Override
    public void onResume() {
        if (hasFingerprint && AppLockSettings.isFingerprintEnabled(context)) {
            fingerprintHelper.startListening();
        }
        super.onResume();
    }

    @Override
    public void onStop() {
        // Checked with fingerprintSupported because that is the condition under which
        // fingerprintHelper was created.
        if (fingerprintSupported) {
            fingerprintHelper.stopListening();
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    public int getMode() {
        return mode;
    }


    public void setMode(int mode) {
        this.mode = mode;
    }


    /**
     * Chooses the layout and controller for the saved passcode style, then loads the saved
     * passcode so the controller can compare input against it and report a match or mismatch.
     */
    private void setupPasscodeView() {

        switch (lockType) {

            case LockItemRegistry.STYLE_CLASSIC: {

                keypadView = inflater.inflate(R.layout.core_passcode_layout_classic, null);
                // setup controller
                passcodeController = new ClassicPasscodeController(keypadView, true, true);
                break;
            }
            case LockItemRegistry.STYLE_MODERN:

                keypadView = inflater.inflate(R.layout.core_passcode_layout, null);
                passcodeController = new PasscodeKeyPadController(keypadView, true, true);
                break;

            case LockItemRegistry.STYLE_IPHONE:

                keypadView = inflater.inflate(R.layout.core_passcode_layout, null, true);
                passcodeController = new AlphaPasscodeController(keypadView, true, true);
                break;
            case LockItemRegistry.STYLE_PREVIEW:
                keypadView = inflater.inflate(R.layout.core_pass_layout, null, true);
                passcodeController = new KeyPadImageController(keypadView, true);
                break;
            case LockItemRegistry.STYLE_CIRCLE:
                keypadView = inflater.inflate(R.layout.core_pass_layout, null, true);
                passcodeController = new KeyPadDrawableController(keypadView, true);
                break;
            case LockItemRegistry.STYLE_LOVE:
                keypadView = inflater.inflate(R.layout.core_love_layout, null, true);
                passcodeController = new LovePasscodeController(keypadView, true);
                break;

        }

        passcodeController.setPasscode(AppLockSettings.getPasscode(getContext()));
        passcodeController.setPasscodeListener(new PasscodeController.PasscodeListener() {
            @Override
            public void onDigitEntered(int digit) {

            }

            @Override
            public void onPasscodeCompleted(String passcode) {

            }

            // A mismatch vibrates and shows a warning; a match goes to onUnlockSuccess, and digit
            // and completion events are ignored.
            @Override
            public void onPasscodeMismatched(String passcode) {
                ToastUtil.vibrate(getContext());
                ToastUtil.showWarningToast(getContext(), getString(R.string.incorrect_pass));
            }

            @Override
            public void onPasscodeMatched(String passcode) {
                onUnlockSuccess();
            }


        });

        passwordView = keypadView;
    }


    /**
     * onReset is called at the end of setupLayout and onUnlocked after a successful unlock.
     */
    public interface Callback {

        void onUnlocked();

        void onReset();
    }


    /**
     * Shared by passcode, pattern and fingerprint success; it acts only while attemptCount is
     * zero, stops fingerprint listening before leaving, and pops the back stack only when still
     * attached to an activity.
     */
    private void onUnlockSuccess() {
        if (attemptCount == 0) {
            if (getActivity() != null) {
                if (fingerprintSupported) {
                    fingerprintHelper.stopListening();
                }
                getActivity().getSupportFragmentManager().popBackStack();
            }
            if (listener != null) {
                listener.onUnlocked();
            }
        }
    }

    public int getAttemptCount() {
        return attemptCount;
    }


    @Override
    public void onFingerprintNotRegistered() {

    }

    @Override
    public void onFingerprintIdle() {

    }

    /**
     * Shows the warning from the fragment context.
     */
    @Override
    public void onFingerprintUnsupported() {
        ToastUtil.showWarningToastResource(context, R.string.device_not_sp);
    }

    @Override
    public void onFingerprintAuthenticated(FingerprintManager.CryptoObject cryptoObject) {
        onUnlockSuccess();
    }

    @Override
    public void onFingerprintError(int errorCode, int errorType, String errorMessage) {
        if (!isAdded()) return;
        // error types are the app's own codes reported by the fingerprint controller
        switch (errorType) {
            // This error type is only logged; the prompt and icon stay unchanged.
            case 843:
                DebugLog.d("xxxxxxxx", "RECOVERABLE_ERROR" + errorMessage);
                break;

            case 566:
                DebugLog.d("xxxxxxxx", errorMessage);
                DebugLog.d("xxxxxxxx", "NON_RECOVERABLE_ERROR: " + errorType);
                // Only the lockout error (7) switches the fingerprint view into the locked
                // state; any other error only restores the normal prompt text.
                if (errorCode == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT) {
                    unlockText.setText(R.string.too_many_attemts);
                    fingerprintLocked = true;
                    fingerprintIcon.transitionTo(SwirlView.SwirlState.ERROR, true);
                    // Lockout also starts CountTimeService, and the fingerprint view remains in
                    // the locked state until a countdown of zero reaches onIndexSelected.
                    countTimeIntent = new Intent(context, CountTimeService.class);
                    context.startService(countTimeIntent);

                } else {
                    unlockText.setText(R.string.use_finger);
                }
                break;


            // An unrecognised finger shows the error text and icon, then after 500 ms returns to
            // the normal prompt.
            case 456: {
                unlockText.setText(R.string.fingerprint_not_recognized);
                fingerprintIcon.transitionTo(SwirlView.SwirlState.ERROR, true);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // If a lockout arrived within those 500 ms, fingerprintLocked is true and
                        // the locked text and icon are kept.
                        if (!fingerprintLocked) {
                            fingerprintIcon.transitionTo(SwirlView.SwirlState.ON, true);
                            unlockText.setText(R.string.use_finger);
                        }
                    }
                }, 500);
            }
            break;
        }
    }

    /**
     * Values above zero are shown as the remaining time; zero or below ends the lockout.
     */
    @Override
    public void onIndexSelected(int countDown) {
        if (countDown <= 0) {
            unlockText.setText(R.string.use_finger);
            fingerprintIcon.transitionTo(SwirlView.SwirlState.ON, true);
            fingerprintLocked = false;
            countDownText.setText(null);
            // Listening is stopped and restarted 100 ms later, so a new fingerprint session begins
            // once the lockout has cleared.
            fingerprintHelper.stopListening();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    fingerprintHelper.startListening();
                }
            }, 100);

        } else {
            SimpleDateFormat dateFormat = new SimpleDateFormat("mm:ss");
            // Minutes are fixed at 00 and the value goes in the seconds field, so a countDown of
            // 45 displays "00:45".
            countDownText.setText(String.format("%02d", 0) + ":" + String.format("%02d", countDown));
        }
    }


}
