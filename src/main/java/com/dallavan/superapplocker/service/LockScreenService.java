/*
 * Runs an overlay lock screen: when the screen turns off it adds a full-screen view through the
 * WindowManager, and it removes that view when the user drags the slider far enough right or taps
 * one of the quick-control buttons. onCreate registers receivers for power and screen events and a
 * call-state listener; the screen receiver calls showLockWindow, which sets windowManager before
 * inflating the lock view, and hideLockWindow clears both, so a non-null windowManager marks a
 * lock window as up. One touch listener on the slider drives two things at once: vertical drags
 * pull the quick-control panel up from below the screen and horizontal drags move the slider, and
 * on release animateQuickControl and animateSlideTo settle each. During an incoming call the
 * window is taken down with pendingRestore set, and it is put back when the call state returns to
 * idle. The showing flag and the call flags are kept through AppLockSettings.
 */
package com.dallavan.superapplocker.service;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.AppOpsManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.provider.AlarmClock;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextClock;
import android.widget.TextView;

import applock.cleaner.application.lock.R;

import com.dallavan.superapplocker.MainActivity;
import com.dallavan.superapplocker.applock.AppLockSettings;
import com.dallavan.superapplocker.populartools.CleanMasterActivity;
import com.dallavan.superapplocker.populartools.PopularToolsActivity;
import com.dallavan.superapplocker.util.PrefKeys;
import com.dallavan.superapplocker.util.PrefsManager;
import com.dallavan.superapplocker.util.SystemInfo;
import com.dallavan.superapplocker.util.ToolNotificationHelper;
import com.romainpiel.shimmer.Shimmer;
import com.romainpiel.shimmer.ShimmerTextView;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Service that shows a lock screen overlay when the screen turns off
 *
 * @see LockScreenService#showLockWindow()
 */
public class LockScreenService extends Service implements View.OnClickListener {
  public static final int DEFAULT_REQUEST_CODE = 999;
  public static final int DEFAULT_INT = 0;
  public static final String LOCK_SUFFIX = "_lock";
  public static final String ACTION_STOP_NOTIFICATION = "action_stop_notification";
  public static final String ACTION_START_NOTIFICATION = "action_start_notification";
  private final static String TAG = LockScreenService.class.getSimpleName();
  /**
   * Width in pixels, read again on each release in animateSlideTo to find the one-third unlock
   * threshold.
   */
  private int screenWidth = 0;
  /**
   * Non-null only while a lock window is added; the screen receiver and both hide methods test it
   * to tell whether the lock is up.
   */
  private WindowManager windowManager;
  private WindowManager.LayoutParams lockLayoutParams;
  private WindowManager.LayoutParams slideLayoutParams;
  private View lockView;
  private View slideView;
  private View placeholderView;
  private ImageView chargingIcon;
  private TextView percentText;
  private TextView fullChargeText;
  /**
   * Frame animation taken from the charging icon's background after the battery_charge_anim
   * resource is set, and started at once.
   */
  private AnimationDrawable chargeAnimation;
  private Shimmer shimmer;
  private CallStateListener callStateListener = null;
  private int screenHeight;
  /**
   * Measured height of the quick-control panel; it stays 0 until the runnable posted in
   * inflateLockView runs after layout.
   */
  private int quickControlHeight;
  /**
   * Set only by hideLockWindowPending and cleared by inflateLockView, so a window taken down for a
   * call is restored once when the call ends.
   */
  private boolean pendingRestore;

  private ViewGroup quickControlLayout;
  /**
   * Updates the charging views when power is plugged in or out, but only while a lock view exists,
   * because those views belong to it.
   */
  private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {

    @Override
    public void onReceive(Context context, Intent intent) {
      // A broadcast with no action cannot match a case, so it is dropped before the switch.
      if (intent.getAction() == null) {
        return;
      }
      switch (intent.getAction()) {
        case Intent.ACTION_POWER_CONNECTED:
          if (lockView != null) {
            // Power connected is checked again against the sticky battery status, so the views
            // follow what the battery reports rather than the event alone.
            if (isCharging()) {
              // Below 100 percent the animated icon and percentage show; at 100 percent only the
              // full-charge text is made visible.
              if (SystemInfo.getBatteryPercent(getApplicationContext()) < 100) {
                percentText.setVisibility(View.VISIBLE);
                chargingIcon.setVisibility(View.VISIBLE);
                chargingIcon.setBackgroundResource(R.drawable.battery_charge_anim);
                chargeAnimation = (AnimationDrawable) chargingIcon.getBackground();
                chargeAnimation.start();
                percentText.setText(SystemInfo.getBatteryPercent(getApplicationContext()) + "%");
                fullChargeText.setVisibility(View.GONE);
              } else {
                fullChargeText.setVisibility(View.VISIBLE);
              }
            } else {
              chargingIcon.setVisibility(View.INVISIBLE);
              percentText.setVisibility(View.GONE);
              fullChargeText.setVisibility(View.GONE);
            }
          }
          break;
        // Unplugging hides all three charging views without reading the battery state.
        case Intent.ACTION_POWER_DISCONNECTED:
          if (lockView != null) {
            chargingIcon.setVisibility(View.INVISIBLE);
            percentText.setVisibility(View.GONE);
            fullChargeText.setVisibility(View.GONE);
          }
          break;
      }
    }
  };


  @Nullable
  @Override
  public IBinder onBind(Intent intent) {
    // The service is only started, never bound, so no binder is returned.
    return null;
  }

  /**
   * Tracks one gesture from down to up; the start values are captured on ACTION_DOWN and most are
   * reset on ACTION_UP so the next gesture starts fresh.
   */
  private View.OnTouchListener slideTouchListener = new View.OnTouchListener() {
    private float startTouchY = 0;
    private int deltaY = 0;
    private float startScreenY = 0;
    private float releaseScreenY = 0;

    private float startTouchX = 0;
    private float startSlideX = 0;
    private float lastSlideX = 0; //last x of the slider
    private int deltaX = 0; //horizontal drag distance

    @Override
    public boolean onTouch(View v, MotionEvent event) {
      // Masking strips the pointer index bits so that secondary-finger events match the
      // POINTER_DOWN and POINTER_UP cases, which are ignored.
      switch (event.getAction() & MotionEvent.ACTION_MASK) {

        case MotionEvent.ACTION_DOWN:
          startTouchY = event.getY();
          // The panel's current Y is the base for the vertical drag, so a drag continues from
          // wherever the panel sits.
          startScreenY = quickControlLayout.getY();
          startTouchX = event.getX();
          startSlideX = slideView.getX();
          break;
        case MotionEvent.ACTION_UP:
          // On release the slider is pinned at the last clamped X and its vertical offset is
          // cleared before the settle animations start.
          slideView.setX(lastSlideX);
          slideView.setY(0);
          animateSlideTo(lastSlideX);
          // releaseScreenY stays 0 if the panel never moved in the first branch of ACTION_MOVE;
          // animateQuickControl uses that 0 to tell the cases apart.
          animateQuickControl(releaseScreenY, deltaY);
          releaseScreenY = 0;
          startScreenY = 0;
          startTouchY = 0;
          deltaY = 0;
          lastSlideX = 0;
          break;
        case MotionEvent.ACTION_POINTER_DOWN:
          break;
        case MotionEvent.ACTION_POINTER_UP:
          break;
        case MotionEvent.ACTION_MOVE:
          //CONTROL QUICK SCREEN FOCUS
          deltaY = (int) (startTouchY - event.getRawY());
          // Example: screenHeight 1920 and panel height 400 give a top limit of 1520; with the
          // panel at 1920, a 300 px upward drag sets Y to 1620, and a 500 px drag gives 1420,
          // which is clamped to 1520.
          if (quickControlLayout.getY() > screenHeight - quickControlHeight) {
            //only allow quickscreen to scroll top
            quickControlLayout.setY((int) (startScreenY - deltaY));
            if (quickControlLayout.getY() <= screenHeight - quickControlHeight) {
              //clamp at the top and reset startTouch,startScreen
              quickControlLayout.setY(screenHeight - quickControlHeight);
              startScreenY = quickControlLayout.getY();
              // Rebasing the start values at the clamp point means a later downward drag moves the
              // panel from 1520 instead of jumping back.
              startTouchY = event.getY();
            }
            releaseScreenY = quickControlLayout.getY();
          } else {
            //QuickControlLayout full show
            if (deltaY < 0) {//press-drag-release to hide.
              quickControlLayout.setY((int) (startScreenY - deltaY));
            }
          }

          //CONTROL SLIDEVIEW
          deltaX = (int) (event.getRawX() - startTouchX);
          // The slider follows the finger horizontally only while its X is not negative, and it is
          // clamped at 0, so it can only move right from its start.
          if (slideView.getX() >= 0) {
            //slide right only
            slideView.setX((int) (startSlideX + deltaX));
            if (slideView.getX() < 0) {
              //keep the slider from going past the left edge
              slideView.setX(0);
            }
            // Saved for ACTION_UP, where it decides between springing back and unlocking.
            lastSlideX = slideView.getX();
          }
          break;
      }
      return true;
    }
  };
  /**
   * Screen-off brings up the lock window; screen-on refreshes the battery views and, through the
   * existing comment below, the date.
   */
  private BroadcastReceiver screenReceiver = new BroadcastReceiver() {

    @Override
    public void onReceive(Context context, Intent intent) {
      if (context != null && intent != null && intent.getAction()
          .equals(Intent.ACTION_SCREEN_OFF)) {
        Log.d(TAG, "ACTION_SCREEN_OFF");
        // A lock window already up leaves windowManager set, so turning the screen off again does
        // not add a second one.
        if (windowManager == null) {
          showLockWindow();
        }
      } else if (context != null && intent != null && intent.getAction()
          .equals(Intent.ACTION_SCREEN_ON)) {
        Log.d(TAG, "ACTION_SCREEN_ON");
        // Battery state may have changed while the screen was off, so the views are brought up to
        // date each time it turns on.
        updateBatteryView();
        // A lock window left up overnight shows the new day's date.
        if (lockView != null) {
          ((TextView) lockView.findViewById(R.id.tv_date)).setText(new SimpleDateFormat("dd/MM   EEEE",
              getResources().getConfiguration().locale).format(new Date()));
        }
      }
    }
  };

  /**
   * Same logic as the power-connected case in batteryReceiver, but it reads the sticky battery
   * status first and only then checks for a lock view.
   */
  private void updateBatteryView() {
    if (isCharging()) {
      if (lockView != null) {
        if (SystemInfo.getBatteryPercent(getApplicationContext()) < 100) {
          percentText.setVisibility(View.VISIBLE);
          chargingIcon.setVisibility(View.VISIBLE);
          chargingIcon.setBackgroundResource(R.drawable.battery_charge_anim);
          chargeAnimation = (AnimationDrawable) chargingIcon.getBackground();
          chargeAnimation.start();
          percentText.setText(SystemInfo.getBatteryPercent(getApplicationContext()) + "%");
          fullChargeText.setVisibility(View.GONE);
        } else {
          fullChargeText.setVisibility(View.VISIBLE);
        }
      }
    } else {
      if (lockView != null) {
        chargingIcon.setVisibility(View.INVISIBLE);
        percentText.setVisibility(View.GONE);
        fullChargeText.setVisibility(View.GONE);
      }
    }
  }

  public void registerScreenReceiver() {
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
    intentFilter.addAction(Intent.ACTION_SCREEN_ON);
    // The call listener unregisters this receiver during calls and registers it again on idle, so
    // it can be added and removed several times in the service's life.
    registerReceiver(this.screenReceiver, intentFilter);
  }

  public void registerPhoneListener() {
    // The listener is created once and reused, so later calls re-listen with the same object that
    // unregisterPhoneListener removes.
    if (callStateListener == null) {
      callStateListener = new CallStateListener(this);
    }
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(
        Context.TELEPHONY_SERVICE);
    telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
  }

  public void unregisterPhoneListener() {
    try {
      TelephonyManager telephonyManager = (TelephonyManager) getSystemService(
          Context.TELEPHONY_SERVICE);
      // LISTEN_NONE stops call-state callbacks for this listener; any exception is printed and
      // ignored so onDestroy keeps going.
      telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void unregisterScreenReceiver() {
    try {
      if (screenReceiver != null) {
        // unregisterReceiver throws if the receiver is not registered, which can happen after a
        // call state removed it, so the exception is caught.
        unregisterReceiver(this.screenReceiver);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
    Log.d(TAG, "onCreate");
    // All three listeners are set up here, so the lock appears on the first screen-off after the
    // service starts.
    registerBatteryReceiver();
    registerScreenReceiver();
    registerPhoneListener();
  }

  private void registerBatteryReceiver() {
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
    intentFilter.addAction(Intent.ACTION_POWER_CONNECTED);
    registerReceiver(this.batteryReceiver, intentFilter);
  }

  /**
   * Create a new view group params and set it to fill parent
   *
   * @return new ViewGroup.LayoutParams is set to fill parent
   */

  private ViewGroup.LayoutParams createFullScreenParams() {
    // Both dimensions are MATCH_PARENT, so the background image view fills the lock frame.
    ViewGroup.LayoutParams layoutParams = new ViewPager.LayoutParams();
    layoutParams.width = ViewPager.LayoutParams.MATCH_PARENT;
    layoutParams.height = ViewPager.LayoutParams.MATCH_PARENT;
    return layoutParams;
  }

  private boolean isCharging() {
    // Passing a null receiver returns the last sticky battery broadcast without registering
    // anything.
    Intent intent = getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    // A missing status extra gives -1, which counts as not charging; a full battery on power
    // counts as charging.
    int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
    return status == BatteryManager.BATTERY_STATUS_CHARGING ||
        status == BatteryManager.BATTERY_STATUS_FULL;
  }

  /**
   * Builds the lock screen and adds it to the window
   *
   * @see WindowManager
   */
  private void showLockWindow() {
    // Marks the lock screen as showing before the view is added. If addView fails, windowManager
    // and the flag are cleared so that the next screen-off tries again.
    AppLockSettings.setLockScreenShowing(getApplicationContext(), true);
    // TYPE_PHONE cannot be used for app overlays from Android O on, so newer systems get
    // TYPE_APPLICATION_OVERLAY.
    int overlayType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY :
        WindowManager.LayoutParams.TYPE_PHONE;

    // Build the WindowManager.LayoutParams
    this.windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

    // The window fills the screen; FLAG_NOT_FOCUSABLE keeps key input away from it, and
    // FLAG_NOT_TOUCH_MODAL lets touches outside it pass through.
    lockLayoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
        WindowManager.LayoutParams.MATCH_PARENT,
        overlayType,
        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
            | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
        PixelFormat.TRANSLUCENT);

    lockLayoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

    // The inflater comes from the base context; inflateLockView needs windowManager set already,
    // since it reads the display size from it.
    LayoutInflater inflater = (LayoutInflater) getBaseContext()
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflateLockView(inflater);

    try {
      // Adding an overlay can throw, for example when overlay permission is missing; the catch
      // undoes the showing state.
      windowManager.addView(lockView, lockLayoutParams);
    } catch (Exception cannotAddWindows) {
      windowManager = null;
      AppLockSettings.setLockScreenShowing(getApplicationContext(), false);
    }
  }

  /**
   * Calls AppOpsManager.checkOp through reflection with the calling uid and the app's package
   * name; only MODE_ALLOWED returns true, and any failure of the lookup or call returns false.
   */
  public static boolean canDrawOverlays(Context context) {
    try {
      AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(APP_OPS_SERVICE);
      Method dispatchMethod = AppOpsManager.class
          .getMethod("checkOp", new Class[]{Integer.TYPE, Integer.TYPE, String.class});
      // op 24 is the system alert window operation
      int mode = (Integer) dispatchMethod.invoke(appOpsManager, new Object[]{Integer.valueOf(24), Integer.valueOf(Binder.getCallingUid()), context.getApplicationContext().getPackageName()});
      return AppOpsManager.MODE_ALLOWED == mode;
    } catch (Exception e) {
      return false;
    }
  }


  /**
   * Inflates the view that is responsible for displaying and processing all <br> related clock data
   *
   * @param inflater LayoutInflater obtained from the base context
   * @see View
   * @see #showLockWindow()
   */
  public void inflateLockView(LayoutInflater inflater) {
    // A fresh lock view clears the restore flag so one call end cannot restore the window twice.
    this.pendingRestore = false;
    View lockscreenLayout = inflater.inflate(R.layout.lockscreen_layout_cus, null, false);
    FrameLayout lockMainFrame = (FrameLayout) lockscreenLayout.findViewById(R.id.frame_layout);
    final ImageView imageView = new ImageView(this);
    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
    imageView.setLayoutParams(createFullScreenParams());

    // The image is added before the slider view, and a FrameLayout draws later children on top, so
    // the slider sits above it.
    lockMainFrame.addView(imageView);

    Date now = Calendar.getInstance().getTime();

    String dateString =
        new SimpleDateFormat("dd/MM   EEEE", this.getResources().getConfiguration().locale).format(
            now);
    slideView = inflater.inflate(R.layout.slide_to_unlock_ver, null, false);
    chargingIcon = (ImageView) slideView.findViewById(R.id.charging);
    percentText = (TextView) slideView.findViewById(R.id.percent_charging);
    fullChargeText = (TextView) slideView.findViewById(R.id.text_full_charge);

    //SET TIME,DATE
    View datetimeLayout = slideView.findViewById(R.id.datetime_layout);
    TextView dateText = (TextView) datetimeLayout.findViewById(R.id.tv_date);
    dateText.setText(dateString);

    TextClock clock = (TextClock) datetimeLayout.findViewById(R.id.tv_time);
    // getTextSize returns pixels, so setting the size in COMPLEX_UNIT_PX doubles the layout's
    // size; for example 24 px becomes 48 px.
    dateText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 2 * dateText.getTextSize());
    clock.setTextSize(TypedValue.COMPLEX_UNIT_PX, 2 * clock.getTextSize());
    ShimmerTextView slideText = (ShimmerTextView) slideView.findViewById(R.id.shimmer_tv);
    slideText.setText("> " + this.getString(R.string.slide_to_unlock));
    // The shimmer sweeps across the slide hint every 2000 ms until hideLockWindow cancels it.
    shimmer = new Shimmer().setDuration(2000);
    shimmer.start(slideText);

    // Unlike updateBatteryView, this does not make the percent text visible or hide the
    // full-charge text, so those keep their layout visibility in the charging branches.
    if (isCharging()) {
      if (SystemInfo.getBatteryPercent(getApplicationContext()) < 100) {
        chargingIcon.setVisibility(View.VISIBLE);
        chargingIcon.setBackgroundResource(R.drawable.battery_charge_anim);
        chargeAnimation = (AnimationDrawable) chargingIcon.getBackground();
        chargeAnimation.start();
        percentText.setText(SystemInfo.getBatteryPercent(getApplicationContext()) + "%");
        fullChargeText.setVisibility(View.GONE);
      } else {
        fullChargeText.setVisibility(View.VISIBLE);
      }
    } else {
      chargingIcon.setVisibility(View.INVISIBLE);
      percentText.setVisibility(View.GONE);
    }

    //QUICK CONTROLLER
    quickControlLayout = (ViewGroup) slideView.findViewById(R.id.layout_quick_control);
    quickControlLayout.findViewById(R.id.btn_security).setOnClickListener(this);
    quickControlLayout.findViewById(R.id.btn_cpu).setOnClickListener(this);
    quickControlLayout.findViewById(R.id.btn_clean).setOnClickListener(this);
    quickControlLayout.findViewById(R.id.btn_battery).setOnClickListener(this);
    quickControlLayout.findViewById(R.id.btn_boost).setOnClickListener(this);
    quickControlLayout.findViewById(R.id.btn_call_app).setOnClickListener(this);
    quickControlLayout.findViewById(R.id.btn_mess_app).setOnClickListener(this);
    quickControlLayout.findViewById(R.id._btn_web_app).setOnClickListener(this);
    quickControlLayout.findViewById(R.id.btn_clock_app).setOnClickListener(this);

    // One touch listener on the whole slide view handles both the slider and the quick-control
    // drags.
    slideView.setOnTouchListener(this.slideTouchListener);
    lockMainFrame.addView(slideView);

    // lockView is set only after all children are attached; the battery receiver uses it to know
    // that the charging views exist.
    lockView = lockscreenLayout;

    Display display = this.windowManager.getDefaultDisplay();
    Point size = new Point();
    display.getSize(size);

    screenHeight = size.y;
    // Height is 0 until layout runs, so the measure and the move to screenHeight, just below the
    // visible area, are posted to run after layout.
    quickControlLayout.post(new Runnable() {
      @Override
      public void run() {
        quickControlHeight = quickControlLayout.getHeight();
        quickControlLayout.setY(screenHeight);
      }
    });
  }

  private void animateSlideTo(float lastX) {
    // Integer division sets the threshold; with a width of 1080 it is 360, so a release at 200
    // springs back to 0 in 300 ms and a release at 500 slides to 1080 and unlocks.
    this.screenWidth = getResources().getDisplayMetrics().widthPixels;

    if (lastX < this.screenWidth / 3) {
      ObjectAnimator animator = ObjectAnimator.ofFloat(slideView, "translationX", lastX, 0);
      animator.setDuration(300);
      animator.start();
    } else {
      ObjectAnimator animator =
          ObjectAnimator.ofFloat(slideView, "translationX", lastX, screenWidth);
      animator.setDuration(300);
      animator.addListener(new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
          // The window may already be gone by the time the animation ends, for example after a
          // call hid it, so the hide is guarded.
          if (windowManager != null && lockView != null) {
            hideLockWindow();
          }
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
      });
      animator.start();
    }
  }

  private void hideLockWindow() {
    // The guard makes repeated hide calls harmless; once lockView and windowManager are cleared,
    // the next screen-off can show a new window.
    if (windowManager != null && lockView != null) {
      windowManager.removeView(lockView);
      // The shimmer is tied to the removed view and is stopped with it.
      shimmer.cancel();
      lockView = null;
      windowManager = null;
      AppLockSettings.setLockScreenShowing(getApplicationContext(), false);
    }
  }

  /**
   * Same as hideLockWindow but sets pendingRestore, which the call listener checks on idle to
   * bring the lock back.
   */
  private void hideLockWindowPending() {
    if (windowManager != null && lockView != null) {
      windowManager.removeView(lockView);
      shimmer.cancel();
      lockView = null;
      windowManager = null;
      pendingRestore = true;
      AppLockSettings.setLockScreenShowing(getApplicationContext(), false);
    }
  }

  /**
   * Chooses open or close from the release: with an upward drag whose visible part exceeds a
   * quarter of the panel it opens, otherwise it closes; for example with 1920 and 400, a release
   * at 1700 shows 220, which is over 100, so translationY runs from 180 to 0.
   */
  private void animateQuickControl(float releaseScreenY, int deltaY) {
    if (deltaY > 0 && (screenHeight - releaseScreenY) > quickControlHeight / 4) {
      // A zero release Y with an upward drag means the panel was already fully up; drags over 10
      // px leave it open, smaller ones animate it closed.
      if (releaseScreenY == 0) {
        if (deltaY > 10) {
          return;
        }
        ObjectAnimator animator =
            ObjectAnimator.ofFloat(quickControlLayout, "translationY", 0, quickControlHeight);
        animator.setDuration(250);
        animator.start();
        return;
      }
      ObjectAnimator animator = ObjectAnimator.ofFloat(quickControlLayout, "translationY",
          quickControlHeight - (screenHeight - releaseScreenY), 0);
      animator.setDuration(250);
      animator.start();
    } else {
      // A Y at or below screenHeight means the panel is already hidden, so there is nothing to
      // close.
      if (quickControlLayout.getY() >= screenHeight) {
        return;
      }

      ObjectAnimator animator;
      // With no recorded release, as after a downward drag of a fully open panel, the closing
      // animation starts from the panel's current Y.
      if (releaseScreenY == 0) {
        float currentY = quickControlLayout.getY();
        animator = ObjectAnimator.ofFloat(quickControlLayout,
            "translationY",
            quickControlHeight - (screenHeight - currentY),
            quickControlHeight);
      } else {
        animator = ObjectAnimator.ofFloat(quickControlLayout,
            "translationY",
            quickControlHeight - (screenHeight - releaseScreenY),
            quickControlHeight);
      }
      animator.setDuration(250);
      animator.addListener(new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
          // After closing, Y is set to screenHeight so the next upward drag starts from the same
          // place as after inflation.
          quickControlLayout.setY(screenHeight);
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
      });
      animator.start();
    }
  }

  @Override
  public void onClick(View v) {
    // The lock window is taken down before any launch so the started activity is not hidden behind
    // the overlay.
    hideLockWindow();
    Intent intent;
    switch (v.getId()) {
      case R.id.btn_call_app:
        String desiredURI = "tel:";
        if (desiredURI.startsWith("tel:")) {
          intent = new Intent(Intent.ACTION_DIAL, Uri.parse(desiredURI));
          // Starting an activity from a service context requires FLAG_ACTIVITY_NEW_TASK.
          intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          getApplicationContext().startActivity(intent);
        }
        break;
      case R.id.btn_mess_app:
        intent = new Intent(android.content.Intent.ACTION_VIEW);
        intent.setData(Uri.parse("sms:"));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getApplicationContext().startActivity(intent);
        break;
      case R.id.btn_clock_app:
        // From KitKat on the alarm list is opened; older systems open the set-alarm screen
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
          intent = new Intent(AlarmClock.ACTION_SHOW_ALARMS);
          intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          startActivity(intent);
        } else {
          intent = new Intent(AlarmClock.ACTION_SET_ALARM);
          intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          startActivity(intent);
        }
        break;
      case R.id._btn_web_app:
        intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.google.com"));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getApplicationContext().startActivity(intent);
        break;
      case R.id.btn_security:
        intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.setAction(ToolNotificationHelper.SECURITY_ACTION);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getApplicationContext().startActivity(intent);
        break;
      case R.id.btn_cpu:
        intent = new Intent(getApplicationContext(), PopularToolsActivity.class);
        intent.setAction(ToolNotificationHelper.CPU_ACTION);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getApplicationContext().startActivity(intent);
        break;
      case R.id.btn_battery:
        intent = new Intent(getApplicationContext(), PopularToolsActivity.class);
        intent.setAction(ToolNotificationHelper.BATTERY_ACTION);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getApplicationContext().startActivity(intent);
        break;
      case R.id.btn_clean:
        // On Marshmallow and later, the stored permission flag decides whether the clean action
        // goes to CleanMasterActivity or to MainActivity; before that it always goes to
        // CleanMasterActivity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
          boolean isTurnOnPermisionCleanMaster = PrefsManager.getInstance()
              .getBoolean(PrefKeys.KEY_REQ_PRMISSION_CLEAN_MASTER, false);
          if (isTurnOnPermisionCleanMaster) {
            intent = new Intent(getApplicationContext(), CleanMasterActivity.class);
          } else {
            intent = new Intent(getApplicationContext(), MainActivity.class);
          }
        } else {
          intent = new Intent(getApplicationContext(), CleanMasterActivity.class);
        }
        intent.setAction(ToolNotificationHelper.CLEAN_ACTION);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getApplicationContext().startActivity(intent);
        break;
      case R.id.btn_boost:
        intent = new Intent(getApplicationContext(), PopularToolsActivity.class);
        intent.setAction(ToolNotificationHelper.BOOST_ACTION);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getApplicationContext().startActivity(intent);
        break;
    }
  }

  /**
   * Clears or explicitly unregisters all resources that may be globally registered <br> to ensure
   * no memory leaks in application components
   */
  @Override
  public void onDestroy() {
    Log.d(TAG, "onDestroy service");
    // The battery receiver is unregistered directly, while the phone listener and screen receiver
    // go through helpers that catch exceptions.
    if (this.batteryReceiver != null) {
      unregisterReceiver(this.batteryReceiver);
    }
    // The call flag is cleared so a stale value does not affect the next run of the service.
    AppLockSettings.setRecentLocked(false, getApplicationContext());
    this.unregisterPhoneListener();
    this.unregisterScreenReceiver();
    super.onDestroy();
  }

  /**
   * As an inner class it can call the outer hide and show methods directly, and it also keeps the
   * service reference for AppLockSettings calls.
   */
  class CallStateListener extends PhoneStateListener implements Runnable {

    private LockScreenService service;

    public CallStateListener(LockScreenService lockScreenService) {
      this.service = lockScreenService;
    }

    @Override
    public void onCallStateChanged(int state, String phoneNumber) {
      super.onCallStateChanged(state, phoneNumber);
      Log.d(TAG, "paramString: " + phoneNumber);

      // The previous state is read from AppLockSettings, so transitions are detected across calls
      // instead of within one callback.
      int lastState = AppLockSettings.getLastCallState(this.service);
      boolean recentLocked = AppLockSettings.isRecentLocked(this.service);
      Log.d(TAG, "recentLocked: " + recentLocked);
      switch (state) {
        case TelephonyManager.CALL_STATE_IDLE:
          Log.d(TAG, "callstate 3");
          // The lock comes back only if a ringing call took it down and the window was hidden with
          // the restore flag.
          if (recentLocked && pendingRestore) {
            showLockWindow();
          }
          AppLockSettings.setRecentLocked(false, this.service);
          // The screen receiver, removed during ringing or off-hook, is registered again so
          // screen-off locks once more.
          this.service.registerScreenReceiver();
          break;
        case TelephonyManager.CALL_STATE_RINGING:
          Log.d(TAG, "callstate 2");
          // Only the change into ringing acts, so repeated ringing callbacks do not hide or
          // unregister again.
          if (lastState != TelephonyManager.CALL_STATE_RINGING) {
            //incoming call
            LockScreenService.this.hideLockWindowPending();
            this.service.unregisterScreenReceiver();
            AppLockSettings.setRecentLocked(true, this.service);
          }
          break;
        case TelephonyManager.CALL_STATE_OFFHOOK:
          Log.d(TAG, "callstate 1");
          // Off-hook after ringing is an answered call and keeps the restore flags; off-hook from
          // any other state is an outgoing call and clears recentLocked.
          if (lastState == TelephonyManager.CALL_STATE_RINGING) {
            Log.d(TAG, "user accept call");
          } else {
            Log.d(TAG, "user make a call");
            AppLockSettings.setRecentLocked(false, this.service);
          }
          this.service.unregisterScreenReceiver();
          break;
      }
      // The state is saved only when it changes, so the next callback compares against the last
      // distinct state.
      if (lastState != state) {
        AppLockSettings.setLastCallState(state, this.service);
      }
    }

    @Override
    public void run() {
      // Shows the lock window and clears the call flag.
      Log.d(TAG, "auto start lockscreen");
      showLockWindow();
      AppLockSettings.setRecentLocked(false, this.service);
    }
  }
}
