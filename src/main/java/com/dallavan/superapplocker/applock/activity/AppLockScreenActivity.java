/*
 * Shows a full-screen overlay over a locked app and removes it once the user unlocks with a
 * passcode, a pattern or a fingerprint. onCreate builds the window parameters, publishes a static
 * handler that can close the lock, works out fingerprint support and starts listening. setupViews
 * then inflates the layouts, picks the passcode or pattern screen from the saved lock mode, and
 * attaches everything through the window manager. Every success path runs markFirstAppStarted,
 * then recordUnlockTime, then sets AppLockService.unlockedRecently, then calls dismissLock, which
 * detaches the overlay and finishes the activity. onIndexSelected, registered through
 * ListenerHolder, drives the lockout countdown text and resumes fingerprint listening once it
 * reaches zero.
 */
package com.dallavan.superapplocker.applock.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import applock.cleaner.application.lock.R;

import com.dallavan.core.BannerAdBuilder;
import com.dallavan.superapplocker.applock.AppLockHelper;
import com.dallavan.superapplocker.applock.AppLockSettings;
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
import com.dallavan.superapplocker.service.AppLockService;
import com.dallavan.superapplocker.service.CountTimeService;
import com.dallavan.superapplocker.util.AppUtils;
import com.dallavan.superapplocker.util.DebugLog;
import com.dallavan.superapplocker.util.LockItemRegistry;
import com.dallavan.superapplocker.util.PaletteHelper;
import com.dallavan.superapplocker.util.ThemeResources;
import com.dallavan.superapplocker.util.ToastUtil;
import com.dallavan.superapplocker.view.customviewlock.BackButtonAwareLayout;
import com.dallavan.superapplocker.view.customviewlock.SwirlView;

import java.io.ByteArrayOutputStream;

import locker.android.lockpattern.util.SoundPlayer;
import locker.android.lockpattern.widget.LockPatternView;

public class AppLockScreenActivity extends Activity implements FingerprintCallback, IndexListener{
    private static final String TAG = "AppLockService";

    private WindowManager windowManager;
    private WindowManager.LayoutParams windowParams;
    private View lockView;
    private View slideView;
    private BackButtonAwareLayout rootLayout;
    /**
     * True only while rootLayout is attached to the window manager. setupViews sets it, and
     * dismissLock and onDestroy clear it, so the overlay is added at most once and removed at most
     * once.
     */
    private boolean lockShown;
    private PasscodeController passcodeController;
    private PatternController patternController;
    public static final String FILTER_ACTION = "com.AppLock.filter";
    public static final String COMMAND_KEY = "command";
    /**
     * Message code that the static handler answers by calling dismissLock.
     */
    public static final int MSG_CLOSE_LOCK = 11;

    private SwirlView swirlView;
    private FingerprintController fingerprintHelper;
    private boolean fingerprintSupported;
    private boolean fingerprintAvailable;
    private TextView statusText;
    private TextView countDownText;
    /**
     * Static, so other components can post MSG_CLOSE_LOCK to this activity. It is assigned in
     * onCreate and nulled in onDestroy, so a sender must expect null when no lock screen exists.
     */
    public static Handler handler;
    public static final int TIMEOUT_SECONDS = 30;
    /**
     * Set when a fingerprint lockout begins. While it is true, resetFingerprintState leaves the
     * lockout message in place. onIndexSelected clears it when the countdown reaches zero.
     */
    private boolean timedOut;
    private Intent countTimeIntent;
    private SoundPlayer tonePlayer = null;
    /**
     * Twelve entries, indexed by the saved background index. An index of 0 or less means no image,
     * so the first entry is never picked here. Any saved index must stay below 12 to be valid.
     */
    private int[] backgroundResIds = new int[]{R.drawable.s1, R.drawable.s2, R.drawable.s3,
            R.drawable.s4, R.drawable.s5, R.drawable.s6, R.drawable.s7, R.drawable.s8, R.drawable.s9,
            R.drawable.s10, R.drawable.s11, R.drawable.s12};
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DebugLog.d("xxxxxxxxxx", "onCreate");
        ListenerHolder.getInstance().setListener(this);
        tonePlayer = SoundPlayer.create(this, R.raw.tone);
        int type;
        // TYPE_APPLICATION_OVERLAY is the overlay type allowed from Android O on; older releases
        // use TYPE_PHONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            type = WindowManager.LayoutParams.TYPE_PHONE;
        }

        // Only the window type survives from this constructor. The lines below replace the
        // 1024x1024 size with match_parent, the format with opaque, and the flags with
        // AppUtils.getWindowFlags.
        windowParams = new WindowManager.LayoutParams(1024, 1024,
                type, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        windowParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        windowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        windowParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        windowParams.format = PixelFormat.OPAQUE;
        windowParams.flags = AppUtils.getWindowFlags(this);
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        // Created on the main thread, so dismissLock runs on the UI thread whichever thread posts
        // the message.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MSG_CLOSE_LOCK) {
                    dismissLock();
                }
            }
        };

        // Hardware support and enrolled fingerprints are tracked apart; the controller needs
        // support, while listening and the fingerprint UI need both and the setting. Enrolled
        // fingers count only with support, so fingerprintAvailable implies the controller.
        fingerprintSupported = FingerprintChecker.isFingerprintSupported(this);

        if (AppLockHelper.isModernFingerprintSupported()) {
            fingerprintAvailable = fingerprintSupported && FingerprintChecker.isFingerprintEnrolled(this);
        } else {
            fingerprintAvailable = fingerprintSupported && FingerprintManagerCompat.from(this).hasEnrolledFingerprints();
        }
        if (fingerprintSupported){
            // The activity is passed as the context and also as the FingerprintCallback that
            // receives the onFingerprint results below.
            fingerprintHelper = FingerprintController.create(this, this);
            if (fingerprintAvailable && AppLockSettings.isFingerprintEnabled(this)) {
                fingerprintHelper.startListening();
            }
        }

        // Must come after the fingerprint flags are set, because setupViews reads
        // fingerprintAvailable to decide which panel starts visible.
        setupViews();
    }

    @Override protected void onStop() {
        // fingerprintHelper is only created when fingerprintSupported is true, which
        // fingerprintAvailable implies.
        if (fingerprintAvailable) {
            fingerprintHelper.stopListening();
        }
        super.onStop();
    }

    /**
     * Pairs with onStop. Listening resumes only when fingerprints are available and the
     * fingerprint setting, read afresh here, is on.
     */
    @Override protected void onResume() {
        if (fingerprintAvailable && AppLockSettings.isFingerprintEnabled(this)) {
            fingerprintHelper.startListening();
        }
        super.onResume();
    }

    @Override protected void onDestroy() {
        DebugLog.d("xxxxxxxxxxx", "onDestroy");
        // Same teardown as dismissLock. If the activity is destroyed while the overlay is still
        // attached, the window is removed rather than left on screen.
        if(windowManager != null && rootLayout != null && lockShown) {
            windowManager.removeView(rootLayout);
            rootLayout = null;
            lockLayout = null;
            lockShown = false;
            finish();
        }
        // Clears the static reference so later posts cannot reach a destroyed activity.
        handler = null;
        // Only passcode mode creates a passcodeController; pattern mode leaves it null.
        if (passcodeController != null) passcodeController.release();
        super.onDestroy();
    }


    /**
     * Builds the overlay from three parts. The root layout holds the app icon and the switch icon.
     * slideView is the fingerprint panel with its status, countdown, swirl and ad. lockView is the
     * passcode or pattern screen.
     */
    private void setupViews() {
        LayoutInflater inflater = LayoutInflater.from(this);
        // This local shadows the field. The field is assigned only once a lock view exists, so
        // dismissLock sees a non-null rootLayout only after the overlay has been built.
        BackButtonAwareLayout rootLayout = (BackButtonAwareLayout) inflater.inflate(R.layout.lockscreen_layout, null);
        BackButtonAwareLayout subRootLayout = (BackButtonAwareLayout) rootLayout.findViewById(R.id.view_background);
        FrameLayout contentFrame =  (FrameLayout) rootLayout.findViewById(R.id.frame_layout);
        slideView = inflater.inflate(R.layout.slide_to_unlock, null);
        loadAd(slideView);
        statusText = (TextView)slideView.findViewById(R.id.text_unlock);
        countDownText = (TextView) slideView.findViewById(R.id.count_down_view);
        countDownText.setText(null);
        ImageView appLockIcon = (ImageView) rootLayout.findViewById(R.id.ivAppLock);
        // swirlView is looked up only from Lollipop on; below that it stays null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            swirlView = (SwirlView) slideView.findViewById(R.id.icon_finger);
            swirlView.setState(SwirlView.SwirlState.ON);
        }

        final ImageView changeStyleIcon = (ImageView) rootLayout.findViewById(R.id.change_style_icon);
        // The icon shows the dialpad when the fingerprint panel starts out visible, offering a
        // switch to the keypad. Without fingerprint unlock there is nothing to switch to, so the
        // icon is hidden.
        if (fingerprintAvailable && AppLockSettings.isFingerprintEnabled(this)) {
            changeStyleIcon.setImageResource(R.drawable.ic_dialpad_white_24dp);
        } else {
            changeStyleIcon.setVisibility(View.INVISIBLE);
        }
        // Guards against building and attaching a second overlay.
        if(windowManager != null && !lockShown) {
            DebugLog.d("xxxxxxxx","openlock");
            try {
                // The icon of the app being protected is shown on the lock screen and may set the
                // background colour. If the package is not found, control jumps to the catch block
                // and nothing is shown.
                Drawable appIcon = getPackageManager().getApplicationIcon(AppLockService.lastLockedPackage);
                int lockMode = AppLockSettings.getLockMode(this);
                // 10 is the passcode lock, 20 the pattern lock
                switch (lockMode) {
                    case LockItemRegistry.TYPE_PASSCODE:
                        setupPasscode(appIcon);
                        break;
                    case LockItemRegistry.TYPE_PATTERN:
                        setupPattern(appIcon);
                        break;
                }
                // lockView stays null when the lock mode matches neither case. Then nothing is
                // attached and lockShown stays false.
                if(lockView != null) {
                    DebugLog.d("xxxxxxxxxx","mlockview");
                    lockShown = true;
                    contentFrame.addView(lockView);
                    contentFrame.addView(slideView);
                    if(fingerprintSupported && fingerprintAvailable){
                        // With the fingerprint setting on, the fingerprint panel shows first and
                        // the keypad is hidden. With it off, only the keypad shows. Without
                        // enrolled fingerprints, the panel is hidden and lockView keeps its
                        // inflated visibility.
                        if (AppLockSettings.isFingerprintEnabled(this)) {
                            slideView.setVisibility(View.VISIBLE);
                            lockView.setVisibility(View.INVISIBLE);

                            fingerprintHelper.startListening();
                        } else {
                            lockView.setVisibility(View.VISIBLE);
                            slideView.setVisibility(View.INVISIBLE);
                        }
                    }
                    else{
                        slideView.setVisibility(View.INVISIBLE);
                    }

                    this.rootLayout = rootLayout;

                    // The back key inside the overlay goes to onBackPressed, which sends the user
                    // home and removes the lock.
                    this.rootLayout.setBackButtonListener(this::onBackPressed);
                    // Toggles between the two panels. Listening runs only while the fingerprint
                    // panel is visible, and the icon always shows the mode a tap would switch to.
                    changeStyleIcon.setOnClickListener(view -> {
                        if(slideView.getVisibility() != View.VISIBLE){
                            slideView.setVisibility(View.VISIBLE);
                            changeStyleIcon.setImageResource(R.drawable.ic_dialpad_white_24dp);
                            lockView.setVisibility(View.INVISIBLE);
                            swirlView.setState(SwirlView.SwirlState.ON);
                            if (fingerprintAvailable) {
                                fingerprintHelper.startListening();
                            }
                        }
                        else {
                            slideView.setVisibility(View.INVISIBLE);
                            lockView.setVisibility(View.VISIBLE);
                            changeStyleIcon.setImageResource(R.drawable.ic_fingerprint_white_24dp);
                            if (fingerprintAvailable) {
                                fingerprintHelper.stopListening();
                            }
                        }

                    });
                    windowManager.addView(this.rootLayout, windowParams);
                    appLockIcon.setImageDrawable(appIcon);
                    Bitmap bitmap = drawableToBitmap(appIcon);
                    // A background index of 1 to 11 selects an image. Otherwise the background is
                    // the vibrant colour from the app icon, or the theme drawable if there is no
                    // bitmap.
                    if(AppLockSettings.getBackgroundIndex(this) >= 1){
                        rootLayout.setBackground(getResources().getDrawable(backgroundResIds[AppLockSettings.getBackgroundIndex(this)]));
                    }
                    else {
                        if (bitmap != null) {
                            int color = PaletteHelper.getVibrantColor(bitmap, getApplicationContext());
                            DebugLog.d("xxxxxxxx", "color: " + color);
                            rootLayout.setBackgroundColor(color);
                        } else {
                            rootLayout.setBackgroundResource(ThemeResources.getThemeDrawable());
                        }
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Renders the drawable at its intrinsic size into an ARGB_8888 bitmap. A drawable whose
     * intrinsic width or height is 0 or -1, such as a plain colour, makes createBitmap throw.
     */
    private Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return bitmap;
    }

    /**
     * Loads a banner into the ad_view container of the given view. It is called with slideView, so
     * the banner belongs to the fingerprint panel.
     */
    protected void loadAd(View rootView) {
        FrameLayout bannerContainer = (FrameLayout) rootView.findViewById(R.id.ad_view);
        new BannerAdBuilder(rootView.getContext(), bannerContainer).setAdSize(com.google.android.gms.ads.AdSize.BANNER)
                .setAdUnitId(rootView.getContext().getString(R.string.admob_banner_id)).load();

    }

    /**
     * Holds the inflated passcode or pattern layout until it is copied into lockView; cleared on
     * dismiss.
     */
    RelativeLayout lockLayout = null;
    /**
     * Each passcode style maps to one layout and one controller. core_passcode_layout serves both
     * MODERN and IPHONE, and core_pass_layout serves both PREVIEW and CIRCLE; each pair differs
     * only in its controller.
     */
    private void setupPasscode(Drawable drawable) {
        LayoutInflater inflater = LayoutInflater.from(this);
        switch (AppLockSettings.getPasscodeStyle(this)) {
            case LockItemRegistry.STYLE_CLASSIC:
                lockLayout = (RelativeLayout) inflater.inflate(R.layout.core_passcode_layout_classic, null);
                passcodeController = new ClassicPasscodeController(lockLayout, true, true);
                break;
            case LockItemRegistry.STYLE_MODERN:
                lockLayout = (RelativeLayout) inflater.inflate(R.layout.core_passcode_layout, null);
                passcodeController = new PasscodeKeyPadController(lockLayout, true, true);
                break;
            case LockItemRegistry.STYLE_IPHONE:
                lockLayout = (RelativeLayout) inflater.inflate(R.layout.core_passcode_layout, null);
                passcodeController = new AlphaPasscodeController(lockLayout, true, true);
                break;
            case LockItemRegistry.STYLE_PREVIEW:
                lockLayout = (RelativeLayout) inflater.inflate(R.layout.core_pass_layout, null);
                passcodeController = new KeyPadImageController(lockLayout, true, true);
                break;
            case LockItemRegistry.STYLE_CIRCLE:
                lockLayout = (RelativeLayout) inflater.inflate(R.layout.core_pass_layout, null);
                passcodeController = new KeyPadDrawableController(lockLayout, true);
                break;
            case LockItemRegistry.STYLE_LOVE:
                lockLayout = (RelativeLayout) inflater.inflate(R.layout.core_love_layout, null);
                passcodeController = new LovePasscodeController(lockLayout, true, true);
                break;
        }
        // Places the app icon only when the chosen layout has an icon view of its own.
        if (passcodeController.getAppLockView() != null && drawable != null) {
            passcodeController.getAppLockView().setImageDrawable(drawable);
        }
        // The controller compares each entry against this stored passcode and reports the result
        // through the listener below.
        passcodeController.setPasscode(AppLockSettings.getPasscode(this));
        passcodeController.setListener(new PasscodeController.PasscodeListener() {
            // setOpenPackage runs after dismissLock, which still works because finish() does not
            // end this method. The pattern and fingerprint paths do not call setOpenPackage.
            @Override public void onPasscodeMatched(String passcode) {
                markFirstAppStarted();
                recordUnlockTime();
                AppLockService.unlockedRecently = true;
                dismissLock();
                AppLockSettings.setOpenPackage(AppLockService.lastLockedPackage, AppLockScreenActivity.this);
            }

            @Override public void onDigitEntered(int digit) {

            }

            // The right-answer path is onPasscodeMatched; this callback gives the
            // incorrect-passcode feedback.
            @Override public void onPasscodeMismatched(String passcode) {
                ToastUtil.vibrate(getApplicationContext());
                ToastUtil.showWarningToast(getApplicationContext(), getString(R.string.incorrect_pass));
            }

            @Override public void onPasscodeCompleted(String passcode) {

            }
        });
        // Portrait was already set in onCreate; the params take effect when setupViews passes them
        // to addView.
        windowParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        lockView = lockLayout;
    }

    /**
     * The classic pattern style uses PatternAdController and the modern style uses
     * PatternPhotoController. Each is given the stored pattern to check drawn patterns against.
     */
    private void setupPattern(Drawable drawable) {
        LayoutInflater inflater = LayoutInflater.from(this);
        int style = AppLockSettings.getPatternStyle(this);
        DebugLog.d("STTYLEE " + style);
        switch (style) {
            case LockItemRegistry.PATTERN_STYLE_CLASSIC:
                lockLayout = (RelativeLayout) inflater.inflate(R.layout.core_pattern_layout_classic, null);
                patternController = new PatternAdController(lockLayout, true, true);
                break;
            case LockItemRegistry.PATTERN_STYLE_MODERN:
                lockLayout = (RelativeLayout) inflater.inflate(R.layout.core_pattern_layout_modern, null);
                patternController = new PatternPhotoController(lockLayout, true, true);
                break;
        }
        DebugLog.d("ICONNNNNNNN Pattern "+ patternController.getAppLockView() + "  "+ drawable);
        if (patternController.getAppLockView() != null && drawable != null) {
            patternController.getAppLockView().setImageDrawable(drawable);
        }
        patternController.setPattern(AppLockSettings.getPattern(this));
        patternController.setListener(new PatternController.PatternCallback() {
            @Override public void onCorrectPattern(LockPatternView view) {
                markFirstAppStarted();
                recordUnlockTime();
                AppLockService.unlockedRecently = true;
                dismissLock();
            }

            @Override public void onWrongPattern(LockPatternView view) {
                ToastUtil.vibrate(getApplicationContext());
                ToastUtil.showWarningToast(getApplicationContext(), getString(R.string.incorrect_pass));
            }
        });
        lockView = lockLayout;
    }

    /**
     * Only in relock mode 1, and only for apps other than this one, this sets a per-package flag.
     * Its key is START_FIRST_APP_KEY followed by the package name, for example START_FIRST_APP_KEY
     * + "com.example.mail".
     */
    private void markFirstAppStarted() {
        if (AppLockSettings.getRelockMode(getApplicationContext()) == 1 && !AppLockService.lastLockedPackage.equals(
                getPackageName())) {
            String key = AppLockSettings.START_FIRST_APP_KEY + AppLockService.lastLockedPackage;
            AppLockSettings.setFlag(getApplicationContext(), key, true);
        }
    }

    /**
     * Only in relock mode 2, and for other apps, this stores the unlock time under package name +
     * TIME_LAST_KEY. It does so only when more than the relock interval in milliseconds has passed
     * since the stored time. With an interval of 60000 and a stored time of 1000000, an unlock at
     * 1030000 keeps the old time (30000 is not more than 60000), while one at 1070000 replaces it.
     */
    private void recordUnlockTime() {
        long time = AppLockSettings.getRelockInterval(getApplicationContext());
        String key = AppLockService.lastLockedPackage + AppLockSettings.TIME_LAST_KEY;
        long prevUnlockTime = AppLockSettings.getLong(getApplicationContext(), key);
        long currentTime = System.currentTimeMillis();
        if (AppLockSettings.getRelockMode(getApplicationContext()) == 2 && !AppLockService.lastLockedPackage.equals(
                getPackageName()) && (currentTime - prevUnlockTime > time)) {
            AppLockSettings.putLong(getApplicationContext(), AppLockService.lastLockedPackage + AppLockSettings.TIME_LAST_KEY,
                    System.currentTimeMillis());
        }
    }

    /**
     * A no-op when the overlay is not shown, so repeated calls from several success paths or the
     * handler are harmless.
     */
    private void dismissLock() {
        if(windowManager != null && rootLayout != null && lockShown) {
            windowManager.removeView(rootLayout);
            rootLayout = null;
            lockLayout = null;
            lockShown = false;
            finish();
        }
    }

    /**
     * Sends the user to the home screen instead of the locked app, then removes the overlay. super
     * is not called.
     */
    @Override public void onBackPressed() {
        DebugLog.d("xxxxxxxxxx","onBackPressed");
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startMain);
        dismissLock();
    }

    @Override public void onFingerprintNotRegistered() {
    }

    @Override public void onFingerprintIdle() {
    }

    @Override public void onFingerprintUnsupported() {
        ToastUtil.showWarningToastResource(this,R.string.device_not_sp);
    }

    /**
     * Same unlock steps as the pattern path.
     */
    @Override public void onFingerprintAuthenticated(FingerprintManager.CryptoObject obj) {
        markFirstAppStarted();
        recordUnlockTime();
        AppLockService.unlockedRecently = true;
        dismissLock();
    }

    /**
     * The type values are matched as written. 843 only logs; 456 shows the not-recognized state
     * and resets after 500 ms; 566 inspects the error code. Any other type is ignored.
     */
    @Override
    public void onFingerprintError(int code, int type, String message) {
        switch (type){
            case 843:
                DebugLog.d("xxxxxxxxAA","RECOVERABLE_ERROR");
                break;
            case 456:
                statusText.setText(R.string.fingerprint_not_recognized);
                swirlView.transitionTo(SwirlView.SwirlState.ERROR, true);
                // The reset is skipped if a lockout started in the meantime, so the lockout
                // message stays on screen.
                new Handler().postDelayed(this::resetFingerprintState, 500);
                break;
            case 566:
                DebugLog.d("xxxxxxxxAA", message);
                // 7 means too many attempts; a countdown service runs until the sensor is usable again
                if(code == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT ){
                    statusText.setText(R.string.too_many_attemts);
                    timedOut = true;
                    swirlView.transitionTo(SwirlView.SwirlState.ERROR, true);
                    countTimeIntent = new Intent(this,CountTimeService.class);
                    startService(countTimeIntent);
                }
                else {
                    // Any other error code of this type just restores the normal prompt.
                    statusText.setText(R.string.use_finger);
                }
                break;
        }
    }

    private void resetFingerprintState() {
        if(!timedOut){
            swirlView.transitionTo(SwirlView.SwirlState.ON, true);
            statusText.setText(R.string.use_finger);
        }
    }

    /**
     * Positive values show as "00:" plus at least two digits, so 7 shows "00:07". At zero or
     * below, the prompt is reset, timedOut is cleared, and listening is stopped and started again
     * 100 ms later. The new Handler needs a looper on the calling thread.
     */
    @Override
    public void onIndexSelected(int index) {
        DebugLog.d("AppLockService", "update_time=" + index);


        if (index <= 0) {
            statusText.setText(R.string.use_finger);
            swirlView.transitionTo(SwirlView.SwirlState.ON, true);
            timedOut = false;
            countDownText.setText(null);
            fingerprintHelper.stopListening();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    fingerprintHelper.startListening();
                }
            }, 100);
        } else {
            String countdown = String.format("%02d", 0) + ":" +
                    String.format("%02d", index);
            countDownText.setText(countdown);
        }
    }
}
