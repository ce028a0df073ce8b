/*
 * Plays a timed onboarding animation for the notification organizer, then asks for notification
 * listener access. initViews posts every step as a delayed runnable: the card grows at 500 ms, the
 * three buttons reach success at 1500, 1900 and 2300 ms and slide onto their icons at 2200, 2900
 * and 3600 ms, and the card shrinks at 4500 ms. The OK button pulses at 5500 ms and becomes
 * clickable at 6000 ms. A click then shows a dialog, opens the listener settings and starts the
 * lock service guide, or saves the enabled flag and swaps in NotifyOrganizerFragment.
 */
package com.dallavan.superapplocker.notifierorganizer.fragment;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import applock.cleaner.application.lock.R;

import com.dallavan.superapplocker.base.BaseFragment;
import com.dallavan.superapplocker.service.AppLockService;
import com.dallavan.superapplocker.service.AppLockServicePreLoLiPop;
import com.dallavan.superapplocker.util.AnimUtils;
import com.dallavan.superapplocker.util.AppConstants;
import com.dallavan.superapplocker.util.PrefsManager;
import com.marozzi.roundbutton.RoundButton;

public class NotifierPermissionFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Secure setting that lists enabled notification listeners as colon-separated flattened
     * component names; isNotificationListenerEnabled parses it.
     */
    private static final String ENABLED_LISTENERS_KEY = "enabled_notification_listeners";
    /**
     * Same value as Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, which opens the system screen
     * where listener access is granted.
     */
    private static final String NOTIFICATION_SETTINGS_ACTION = "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS";
    /**
     * Ties the settings launch in onClick to the check in onActivityResult; other request codes
     * are ignored there.
     */
    private static final int REQUEST_CODE_NOTIFICATION_LISTENER = 100;

    private Toolbar toolbar;

    private RoundButton notifyButton1;
    private RoundButton notifyButton2;
    private RoundButton notifyButton3;

    private CardView notifyParent;

    private ImageView speedGameIcon;
    private ImageView photoVaultIcon;
    private ImageView settingIcon;
    private ConstraintLayout notifyContainer;
    private RelativeLayout okButton;
    private ImageView scanIcon;
    private ImageView okButtonBackground;

    /**
     * Timeline anchors in milliseconds from initViews: the two pulse delays start the card's grow
     * and shrink, baseDelay offsets the button and icon steps, and okDelay starts the OK pulse.
     * Changing one without the others changes how the steps overlap.
     */
    private long pulseUpDelay = 500;
    private long baseDelay = 1_500;
    private long pulseDownDelay = 4_500;
    private long okDelay = 5_500;

    private boolean buttonEnabled = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initViews(View rootView) {
        findViews(rootView);
        setupListeners();
        // Each of these only posts delayed runnables, so their call order here does not matter;
        // the sequence comes from the delays alone.
        startPulseAnimation();
        setupNotifyButtons(rootView);
        startIconAnimations();
        startOkButtonAnimation();
    }

    private void setupListeners() {
        okButton.setOnClickListener(this);
        // setOnClickListener makes a view clickable, so clickable must be switched off after it;
        // the OK button then stays inert until the runnable in startOkButtonAnimation enables it.
        okButton.setClickable(false);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    private void findViews(View view) {
        toolbar = view.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        notifyButton1 = view.findViewById(R.id.bt_notify1);
        notifyButton2 = view.findViewById(R.id.bt_notify2);
        notifyButton3 = view.findViewById(R.id.bt_notify3);

        notifyParent = view.findViewById(R.id.notify_parent);

        speedGameIcon = view.findViewById(R.id.ic_speed_game);
        photoVaultIcon = view.findViewById(R.id.ic_photo_vault);
        settingIcon = view.findViewById(R.id.ic_setting);
        notifyContainer = view.findViewById(R.id.view_notify_parent);

        okButton = view.findViewById(R.id.btn_oke);
        scanIcon = view.findViewById(R.id.ic_scan);
        okButtonBackground = view.findViewById(R.id.bg_btn_oke);
    }

    private void setupNotifyButtons(final View view) {
        String notificationText = "  " + getString(R.string.notification_1);

        notifyButton1.setText(notificationText);
        notifyButton1.postDelayed(new Runnable() {
            @Override
            public void run() {
                notifyButton1.startAnimation();
                notifyButton1.setResultState(RoundButton.ResultState.SUCCESS);
            }
        }, baseDelay);

        notifyButton2.setText(notificationText);
        notifyButton2.postDelayed(new Runnable() {
            @Override
            public void run() {
                notifyButton2.startAnimation();
                notifyButton2.setResultState(RoundButton.ResultState.SUCCESS);
            }
        }, baseDelay + 400);

        notifyButton3.setText(notificationText);
        notifyButton3.postDelayed(new Runnable() {
            @Override
            public void run() {
                notifyButton3.startAnimation();
                notifyButton3.setResultState(RoundButton.ResultState.SUCCESS);

                if (view == null) {
                   return;
                }
                
                // Runs with the last button's success at baseDelay + 800 ms, swapping the first
                // content text for the third-step text.
                view.findViewById(R.id.txt_content_notify).setVisibility(View.INVISIBLE);
                view.findViewById(R.id.txt_3_notify).setVisibility(View.VISIBLE);
            }
        }, baseDelay + 800);
    }

    private void startPulseAnimation() {
        notifyParent.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Grows the card to 130% around its centre from 500 to 1500 ms; fill-after keeps
                // it enlarged until the shrink at pulseDownDelay, which starts from 1.3 and
                // returns it to 1.0.
                ScaleAnimation scaleAnimation = new ScaleAnimation(
                        1.0f, 1.3f,
                        1.0f, 1.3f,
                        Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f);
                scaleAnimation.setFillAfter(true);
                scaleAnimation.setDuration(1000);
                notifyParent.startAnimation(scaleAnimation);
            }
        }, pulseUpDelay);


        notifyParent.postDelayed(new Runnable() {
            @Override
            public void run() {
                ScaleAnimation scaleAnimation = new ScaleAnimation(
                        1.3f, 1.0f,
                        1.3f, 1.0f,
                        Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f);
                scaleAnimation.setFillAfter(true);
                scaleAnimation.setDuration(1000);
                notifyParent.startAnimation(scaleAnimation);
            }
        }, pulseDownDelay);
    }

    private void startIconAnimations() {
        // Each slide starts 700 ms after its button's success state. The slides are 700 ms apart
        // and last 800 ms, so neighbours overlap by 100 ms: the first runs 2200–3000 ms, the
        // second 2900–3700 ms.
        notifyButton1.postDelayed(new Runnable() {
            @Override
            public void run() {
                AnimationSet translateAnimation = animateToTarget(notifyButton1, speedGameIcon);
                translateAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The moved button is hidden and the real icon shown, so the icon takes
                        // the place of the slid view.
                        notifyButton1.setVisibility(View.INVISIBLE);
                        speedGameIcon.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }
        }, baseDelay + 700);

        notifyButton2.postDelayed(new Runnable() {
            @Override
            public void run() {
                AnimationSet translateAnimation = animateToTarget(notifyButton2, photoVaultIcon);
                translateAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        notifyButton2.setVisibility(View.INVISIBLE);
                        photoVaultIcon.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }
        }, baseDelay + 1400);

        notifyButton3.postDelayed(new Runnable() {
            @Override
            public void run() {
                AnimationSet translateAnimation = animateToTarget(notifyButton3, settingIcon);
                translateAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        notifyButton3.setVisibility(View.INVISIBLE);
                        settingIcon.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }
        }, baseDelay + 2100);
    }

    /**
     * Starts an 800 ms slide of sourceView that puts its centre on targetView's centre, then
     * returns the set so the caller can attach an end listener. Sizes and positions are read when
     * the runnable calls this.
     */
    private AnimationSet animateToTarget(View sourceView, View targetView) {
        int width = sourceView.getWidth();
        int height = sourceView.getHeight();
        int targetWidth = targetView.getWidth();
        int targetHeight = targetView.getHeight();

        // One array serves both getLocationOnScreen calls; the source coordinates are copied out
        // before the second call overwrites it.
        int[] location = new int[2];
        sourceView.getLocationOnScreen(location);
        float startX = location[0];
        float startY = location[1];

        targetView.getLocationOnScreen(location);
        float endX = location[0];
        float endY = location[1];

        // Centre the moving view over the target view
        float offsetX = (targetWidth - width) / 2;
        float offsetY = (targetHeight - height) / 2;

        // Worked case: a 200×80 button at (100, 500) and a 48×48 icon at (40, 120) give offsets of
        // -76 and -16, so the shift is (-136, -396) and both centres end at (64, 144). The integer
        // division truncates before the float conversion, so an odd size difference such as 7
        // gives 3.
        TranslateAnimation translateAnimation = new TranslateAnimation(
                Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, endX - startX + offsetX,
                Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, endY - startY + offsetY);

        translateAnimation.setFillAfter(true);
        translateAnimation.setDuration(800);

        AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(translateAnimation);
        sourceView.startAnimation(animationSet);
        return animationSet;
    }

    private void startOkButtonAnimation() {
        // At okDelay the button grows to 115% over 400 ms. 500 ms later it shrinks back, becomes
        // clickable and starts the scan icon slide, so clicks are accepted only from 6000 ms.
        okButton.postDelayed(new Runnable() {
            @Override
            public void run() {
                ScaleAnimation scaleUp = new ScaleAnimation(
                        1.0f, 1.15f, 1.0f, 1.15f,
                        Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f);
                scaleUp.setFillAfter(true);
                scaleUp.setDuration(400);
                okButton.startAnimation(scaleUp);
                okButton.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ScaleAnimation scaleDown = new ScaleAnimation(
                                1.15f, 1.0f, 1.15f, 1.0f,
                                Animation.RELATIVE_TO_SELF, 0.5f,
                                Animation.RELATIVE_TO_SELF, 0.5f);
                        scaleDown.setFillAfter(true);
                        scaleDown.setDuration(400);
                        okButton.startAnimation(scaleDown);

                        okButton.setClickable(true);
                        buttonEnabled = true;

                        AnimUtils.startSlideAnimation(scanIcon, getContext());
                    }
                }, 500);
            }
        }, okDelay);
    }

    /**
     * Matches this app among enabled listeners by package name only. The setting is split on ':'
     * and each entry unflattened, so "com.example/.Listener:other.pkg/.Svc" matches when the app's
     * package is com.example. A null or empty setting, or entries that fail to parse, give false.
     */
    private boolean isNotificationListenerEnabled() {
        String packageName = getActivity().getPackageName();
        String flat = Settings.Secure.getString(getActivity().getContentResolver(), ENABLED_LISTENERS_KEY);
        if (!TextUtils.isEmpty(flat)) {
            String[] names = flat.split(":");
            for (int i = 0; i < names.length; i++) {
                ComponentName cn = ComponentName.unflattenFromString(names[i]);
                if (cn != null && TextUtils.equals(packageName, cn.getPackageName())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_notifier_oragnizer;
    }

    /**
     * Like the toolbar navigation wired in setupListeners, this finishes the hosting activity.
     */
    @Override
    public void onBackPressed() {
        requireActivity().finish();
    }

    @Override
    public void onClick(View v){
       // There are three outcomes. Below KitKat only the dialog is shown. Without listener access,
       // the settings screen opens and the lock service starts alongside it with the notify-access
       // guide type. With access already granted, the enabled flag is saved and the organizer
       // fragment replaces this one.
       if (v.getId() == R.id.btn_oke) {
           if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
               showSdkUnsupportedDialog();
           } else if (!isNotificationListenerEnabled()) {
               Intent intent = new Intent(NOTIFICATION_SETTINGS_ACTION);
               startActivityForResult(intent, REQUEST_CODE_NOTIFICATION_LISTENER);
               startLockService();
           } else {
               PrefsManager prefsManager = PrefsManager.getInstance();
               prefsManager.putBoolean("com.dallavan.superapplocker_KEY_STATES_NOTIFIER_ORGANIZER", true);
               replaceFragment(R.id.container_view, new NotifyOrganizerFragment());
           }
       }
    }

    /**
     * The dialog can't be cancelled, so the Cancel button routed to dismissDialog is the only way
     * to close it.
     */
    private void showSdkUnsupportedDialog() {
        new AlertDialog.Builder(getContext(), R.style.AlertDialogTheme)
                .setMessage(getString(R.string.function_is_only_for_android) + getString(R.string.android_4_above))
                .setCancelable(false)
                .setNegativeButton(android.R.string.cancel, NotifierPermissionFragment::dismissDialog)
                .show();
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Picks the service by API level. API 22 (above Lollipop, below M) gets AppLockService with
     * the scan command. API 21 and lower get AppLockServicePreLoLiPop with the security/show
     * command. M or later gets AppLockService only when overlay permission is granted; otherwise
     * nothing starts. Every branch that starts a service passes the notify-access guide type.
     */
    private void startLockService() {
        Intent serviceIntent;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                serviceIntent = new Intent(getContext(), AppLockService.class);
                serviceIntent.putExtra("app_lock_action_command_type", AppLockService.commandTypeScan);
                serviceIntent.putExtra("app_lock_action_command", AppLockService.actionValueDefault);
                serviceIntent.putExtra("com.dallavan.KEY_VIEW_GUILE", AppConstants.guideTypeNotifyAccess);
            } else {
                serviceIntent = new Intent(getContext(), AppLockServicePreLoLiPop.class);
                serviceIntent.putExtra("app_lock_action_command_type", AppLockServicePreLoLiPop.COMMAND_TYPE_SECURITY);
                serviceIntent.putExtra("app_lock_action_command", AppLockServicePreLoLiPop.SUB_COMMAND_SHOW);
                serviceIntent.putExtra("com.dallavan.KEY_VIEW_GUILE", AppConstants.guideTypeNotifyAccess);
            }
            getContext().startService(serviceIntent);
        } else if (Settings.canDrawOverlays(getContext())) {
            serviceIntent = new Intent(getContext(), AppLockService.class);
            serviceIntent.putExtra("app_lock_action_command_type", AppLockService.commandTypeScan);
            serviceIntent.putExtra("app_lock_action_command", AppLockService.actionValueDefault);
            serviceIntent.putExtra("com.dallavan.KEY_VIEW_GUILE", AppConstants.guideTypeNotifyAccess);
            getContext().startService(serviceIntent);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode,resultCode,data);
        // resultCode is ignored and access is re-read from the secure setting, so returning from
        // settings without granting access leaves this screen in place.
        if (requestCode == REQUEST_CODE_NOTIFICATION_LISTENER && isNotificationListenerEnabled()) {
            replaceFragment(R.id.container_view, new NotifyOrganizerFragment());
            PrefsManager prefsManager = PrefsManager.getInstance();
            prefsManager.putBoolean("com.dallavan.superapplocker_KEY_STATES_NOTIFIER_ORGANIZER", true);
        }
    }
}
