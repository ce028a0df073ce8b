/*
 * Shows the app-lock password settings screen and switches the lock between passcode and pattern
 * modes, each with its own style, all read from and written to AppLockSettings. Startup binds the
 * rows, loads ads and puts an UnlockFragment into container_view; later row clicks open change,
 * style or picture screens in that container. Changing mode goes through showPasswordEntry, which
 * clears the target mode's secret and opens an editor; saveLockType commits the new mode and style
 * only when a non-null password comes back. A back-stack listener redraws the rows whenever this
 * fragment is again the one in container_view, and onDestroy removes it. Interstitials appear on a
 * time-based share of clicks.
 */
package com.dallavan.superapplocker.applock.preview;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Size;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import applock.cleaner.application.lock.R;

import com.dallavan.core.InterstitialAd;
import com.dallavan.core.MoreAppDialog;
import com.dallavan.superapplocker.applock.AppLockSettings;
import com.dallavan.superapplocker.applock.changepattern.BaseChangePatternFragment;
import com.dallavan.superapplocker.applock.changepattern.ClassicChangePatternFragment;
import com.dallavan.superapplocker.applock.changepattern.PictureChangePatternFragment;
import com.dallavan.superapplocker.applock.passcode.fragment.ChangePassFragment;
import com.dallavan.superapplocker.applock.passcode.fragment.ChangePasscodeFragment;
import com.dallavan.superapplocker.applock.passcode.fragment.ChangePasscodeLoveFragment;
import com.dallavan.superapplocker.applock.passcode.fragment.ChangePictureFragment;
import com.dallavan.superapplocker.applock.passcode.fragment.ChangePictureSetupFragment;
import com.dallavan.superapplocker.applock.passcode.fragment.SetPicturePasswordFragment;
import com.dallavan.superapplocker.base.BaseFragment;
import com.dallavan.superapplocker.base.fragment.ControllerFragment;
import com.dallavan.superapplocker.base.fragment.PasswordFragment;
import com.dallavan.superapplocker.util.LockItemRegistry;
import com.dallavan.superapplocker.util.ThemeResources;
import com.dallavan.superapplocker.view.SwitchButton;
import com.google.android.ads.nativetemplates.NativeTemplateStyle;
import com.google.android.ads.nativetemplates.TemplateView;

/**
 * Implements View.OnClickListener so that one onClick serves every clickable row bound in
 * bindViews.
 */
public class SetPasswordFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = "com.dallavan.superapplocker.applock.a.j";
    private TextView stylePassText;
    private ImageView modernIcon, classicIcon;
    private ImageView changePasswordIcon;
    private ImageView changePictureIcon;
    private TextView changePictureText;
    private Toolbar toolbar;
    private View changePasswordView;
    private View changePictureView;
    /**
     * The mode the screen currently shows, set by selectPatternMode or selectPasscodeMode. It is
     * compared with the stored mode to decide whether a switch is pending, and it is passed to
     * LockStyleFragment.
     */
    private int passwordType;
    private SwitchButton displayPatternSwitch;
    private View placeholderView;
    /**
     * Null until setupAds runs. showInterstitialAd checks for null, so a click before then shows
     * no ad.
     */
    private InterstitialAd interstitialAd = null;
    /**
     * The last style read in onPermissionGranted or openChangePassword. It holds a style value,
     * not a mode.
     */
    private int lockType;
    /**
     * Links the storage-permission request from the picture row to the check in
     * onPermissionGranted. It is set once, in the constructor.
     */
    private final int permissionRequestCode;
    /**
     * Kept so that onDestroy removes the exact listener instance that bindViews added.
     */
    private FragmentManager.OnBackStackChangedListener backStackListener;

    public SetPasswordFragment() {
        this.permissionRequestCode = 10123;
    }

    public static SetPasswordFragment newInstance() {
        return new SetPasswordFragment();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_set_password;
    }

    @Override
    protected void initViews(View view) {
        bindViews(view);
        setupAds();
        attachPasswordFragment();
    }

    private void attachPasswordFragment() {
        // Places an unlock screen in container_view. A successful unlock stores
        // setDoneOpenApp(true), while a cancel leaves that flag untouched.
        replaceFragment(R.id.container_view, UnlockFragment.newInstance(0, new UnlockFragment.LockStateListener() {
            @Override
            public void onUnlocked() {
                AppLockSettings.setDoneOpenApp(true, appContext);
            }

            @Override
            public void onCancelled() {

            }
        }));
    }

    @Override
    protected void setupToolbar(Toolbar toolbar) {
        super.setupToolbar(toolbar);
        toolbar.inflateMenu(R.menu.menu_setting);
        toolbar.setTitle(R.string.set_password);
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        // Back navigation pops the activity's back stack, not a child stack of this fragment.
        toolbar.setNavigationOnClickListener(this::onBackNavigation);
        toolbar.setOnMenuItemClickListener(this::onMoreAppSelected);
    }

    private void onBackNavigation(View v) {
        getActivity().getSupportFragmentManager().popBackStack();
    }

    /**
     * Opens MoreAppDialog for the more-app item only, and returns false for every item, that one
     * included.
     */
    private boolean onMoreAppSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_more_app) {
            MoreAppDialog moreAppDialog = new MoreAppDialog();
            moreAppDialog.setCancelable(true);
            moreAppDialog.show(getActivity().getSupportFragmentManager(), MoreAppDialog.class.getSimpleName());
        }
        return false;
    }

    private void setupAds() {
        // Preloading is off, so this one load call fetches the interstitial that
        // showInterstitialAd later displays.
        interstitialAd = InterstitialAd.create(appContext)
                .setPreload(false)
                .setAdUnitId(getString(R.string.admob_full_id));
        interstitialAd.load();

        TemplateView templateView = (TemplateView) getView().findViewById(R.id.small_template);

        templateView.loadAd(getString(R.string.admob_native_id));
        // The native ad slot becomes visible only once an ad loads. On failure it is set to GONE,
        // so a failed request leaves no empty space.
        templateView.setAdListener(new TemplateView.AdListener() {
            @Override
            public void onAdLoaded() {
                templateView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                templateView.setVisibility(View.GONE);
            }
        });
        templateView.setStyles(new NativeTemplateStyle.Builder().f(R.color.white)
                .b(ThemeResources.getThemeColor()).c(ThemeResources.getThemeColor())
                .build());
    }

    private void bindViews(View view) {
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        setupToolbar(toolbar);
        this.stylePassText = (TextView) view.findViewById(R.id.tvStylePass);
        this.changePasswordIcon = (ImageView) view.findViewById(R.id.ivChangePassword);
        view.findViewById(R.id.viewChangePass).setOnClickListener(this);
        view.findViewById(R.id.viewStylePass).setOnClickListener(this);
        this.changePasswordView = view.findViewById(R.id.viewDisplayPattern);
        this.displayPatternSwitch = (SwitchButton) view.findViewById(R.id.scDisplayPattern);
        // The switch starts from the stored display-pattern flag.
        this.displayPatternSwitch.setChecked(AppLockSettings.isPatternDisplayed(appContext));
        this.changePictureView = view.findViewById(R.id.viewChangePicture);
        this.changePictureView.setOnClickListener(this);
        this.changePictureIcon = (ImageView) view.findViewById(R.id.ivChangePicture);
        this.changePictureText = (TextView) view.findViewById(R.id.tvChangePicture);
        this.changePasswordView.setOnClickListener(this);
        this.modernIcon = (ImageView) view.findViewById(R.id.ivModern);
        this.classicIcon = (ImageView) view.findViewById(R.id.ivClassic);
        view.findViewById(R.id.viewModern).setOnClickListener(this);
        view.findViewById(R.id.viewClassic).setOnClickListener(this);
        // These three calls draw the mode label, the icons, the picture row and the password icon
        // from the stored settings. The back-stack listener repeats the same three calls.
        updatePasswordTypeUi();
        updateChangePictureButton();
        refreshPasswordIcon();
        // The listener is added to the activity's manager and removed in onDestroy, so it outlives
        // this view. It redraws the mode, picture and icon state only when the fragment in
        // container_view is this class, meaning a child change screen was just popped.
        getActivity().getSupportFragmentManager().addOnBackStackChangedListener(backStackListener = new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                Fragment currFragment = getCurrentFragment();
                if (currFragment != null && currFragment instanceof SetPasswordFragment) {
                    updatePasswordTypeUi();
                    updateChangePictureButton();
                    refreshPasswordIcon();
                }
            }
        });
    }

    /**
     * Returns the fragment the activity holds in container_view. It returns null when this
     * fragment is detached or the container is empty.
     */
    public Fragment getCurrentFragment() {
        if (getActivity() != null) {
            return getActivity().getSupportFragmentManager().findFragmentById(R.id.container_view);
        }
        return null;
    }


    private void refreshPasswordIcon() {
        // Any mode other than passcode gets the pattern icon.
        if (AppLockSettings.getLockMode(appContext) == LockItemRegistry.TYPE_PASSCODE) {
            changePasswordIcon.setImageResource(R.drawable.ic_passscode_black);
        } else {
            changePasswordIcon.setImageResource(R.drawable.ic_change_password_pattern_black);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // requireActivity throws if the fragment is no longer attached at this point.
        requireActivity().getSupportFragmentManager().removeOnBackStackChangedListener(backStackListener);
        super.onDestroy();
    }

    private void showInterstitialAd() {
        if (interstitialAd != null)
            interstitialAd.show();
    }


    private void updateChangePictureButton() {

        // The style shown follows the active mode: the passcode style is read first, then replaced
        // by the pattern style when the mode is pattern.
        int lockMode = AppLockSettings.getLockMode(appContext);
        int activeType = AppLockSettings.getPasscodeStyle(appContext);
        if (lockMode == LockItemRegistry.TYPE_PATTERN) {
            activeType = AppLockSettings.getPatternStyle(appContext);
        }
        // Style values 2 and 4 get the black text and icon. onPermissionGranted uses the same
        // test, so the black look marks the styles for which a tap on this row can open a picture
        // screen.
        if (activeType == 2 || activeType == 2 || activeType == 4) {
            changePictureText.setTextColor(ContextCompat.getColor(appContext, R.color.black));
            changePictureIcon.setImageResource(R.drawable.ic_change_picture_black);
        } else {
            changePictureText.setTextColor(ContextCompat.getColor(appContext, R.color.dark));
            changePictureIcon.setImageResource(R.drawable.ic_change_picture);
        }
    }

    private void updatePasswordTypeUi() {
        // Here the select methods set passwordType equal to the stored mode, so their mismatch
        // check fails and no editor opens; only the label and icons change. For example, with
        // passcode stored, passwordType becomes passcode and showPasswordEntry is skipped.
        if (AppLockSettings.getLockMode(appContext) == LockItemRegistry.TYPE_PASSCODE) {
            this.stylePassText.setText(getString(R.string.passcode));
            selectPasscodeMode();
        } else {
            this.stylePassText.setText(getString(R.string.pattern));
            selectPatternMode();
        }
    }

    @Override
    public void onClick(View view) {
        // Interstitials are shown only on a share of the clicks, picked by the current time
        switch (view.getId()) {
            case R.id.viewChangePass:
                // The change screen opens first. After that, a millisecond count divisible by 2
                // shows the ad, which happens on roughly every second click.
                openChangePassword();
                if (System.currentTimeMillis() % 2 == 0)
                    showInterstitialAd();
                break;
            case R.id.viewStylePass:
                Fragment currFragment = getCurrentFragment();
                // The guard checks container_view, while the style picker goes into set_pass_view.
                // The picker receives passwordType, so it opens on the mode the screen is showing.
                if (currFragment == null || !(currFragment instanceof LockStyleFragment)) {
                    replaceFragment(R.id.set_pass_view, LockStyleFragment.newInstance(this.passwordType));
                    if (System.currentTimeMillis() % 2 == 0)
                        showInterstitialAd();
                }
                break;
            case R.id.viewModern:
                // viewModern switches to pattern mode; if passcode is stored, this clears the
                // pattern and opens a pattern editor. A count divisible by 3 gives roughly one ad
                // per three clicks.
                selectPatternMode();
                if (System.currentTimeMillis() % 3 == 0)
                    showInterstitialAd();
                break;
            case R.id.viewClassic:
                // viewClassic does the same for passcode mode, clearing the passcode and opening a
                // passcode editor when pattern is stored.
                selectPasscodeMode();
                if (System.currentTimeMillis() % 3 == 0)
                    showInterstitialAd();
                break;
            case R.id.viewDisplayPattern:
                // The switch is flipped first and its new state is then written, so the stored
                // flag matches what the switch shows.
                displayPatternSwitch.setChecked(!displayPatternSwitch.isChecked());
                if (displayPatternSwitch.isChecked()) {
                    AppLockSettings.setPatternDisplayed(true, appContext);
                } else {
                    AppLockSettings.setPatternDisplayed(false, appContext);
                }
                if (System.currentTimeMillis() % 2 == 0)
                    showInterstitialAd();
                break;
            case R.id.viewChangePicture:
                // The picture row needs storage read access. If that access is already held,
                // onPermissionGranted runs at once.
                this.checkAndRequestPermissions(permissionRequestCode, new String[]{"android.permission.READ_EXTERNAL_STORAGE"});
                break;
        }
    }

    public void checkAndRequestPermissions(int requestId, @NonNull @Size(min = 1) String... permissions) {
        // When the permissions are held, the handler runs synchronously. Otherwise only the system
        // request is issued, and its outcome goes to the fragment's permission-result callback.
        if (this.hasPermissions(appContext, permissions)) {
            onPermissionGranted(requestId);
        } else {
            requestPermissions(permissions, requestId);
        }
    }

    /**
     * Only the picture-row request code is acted on; any other code does nothing.
     */
    protected void onPermissionGranted(int requestId) {
        if (requestId == permissionRequestCode) {
            lockType = AppLockSettings.getPasscodeStyle(appContext);
            if (AppLockSettings.getLockMode(appContext) == LockItemRegistry.TYPE_PATTERN) {
                lockType = AppLockSettings.getPatternStyle(appContext);
            }
            // Only style values 2 and 4 open a picture screen. For other styles no screen opens,
            // but the interstitial roll below still runs.
            if (lockType == 2 || lockType == 2 || lockType == 4) {
                openPictureFragment();
            }
            if (System.currentTimeMillis() % 3 == 0)
                showInterstitialAd();
        }
    }

    public boolean hasPermissions(@NonNull Context context, @NonNull @Size(min = 1) String... permissions) {
        // Before Android M, permissions were granted at install time, so every check passes.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else if (appContext == null) {
            throw new IllegalArgumentException("Can't check permissions for null context");
        } else {
            for (int i = 0; i < permissions.length; i++) {
                if (ContextCompat.checkSelfPermission(context, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
            return true;
        }
    }


    private void openPictureFragment() {
        Fragment currFragment = getCurrentFragment();
        // Returns early if a picture screen is already in container_view, so repeated taps do not
        // replace it with a fresh copy.
        if (currFragment != null &&
                (currFragment instanceof PicturePasscodeFragment || currFragment instanceof PatternPictureFragment)) return;
        if (AppLockSettings.getLockMode(appContext) == LockItemRegistry.TYPE_PASSCODE) {
            // In passcode mode only STYLE_MODERN and STYLE_PREVIEW have a picture screen; any
            // other passcode style opens nothing.
            switch (AppLockSettings.getPasscodeStyle(appContext)) {
                case LockItemRegistry.STYLE_MODERN:
                    replaceFragment(R.id.container_view, PicturePasscodeFragment.newInstance());
                    break;
                case LockItemRegistry.STYLE_PREVIEW:
                    replaceFragment(R.id.container_view, PictureChangeFragment.newInstance());
                    break;
            }
        } else {
            // Pattern mode opens PatternPictureFragment for every pattern style.
            replaceFragment(R.id.container_view, PatternPictureFragment.newInstance());
        }
    }

    private void openChangePassword() {
        Fragment fragment = null;
        // The editor is chosen by the stored mode and that mode's style. Any mode other than
        // passcode takes the pattern branch.
        if (AppLockSettings.getLockMode(appContext) == LockItemRegistry.TYPE_PASSCODE) {
            lockType = AppLockSettings.getPasscodeStyle(appContext);
            switch (lockType) {
                case LockItemRegistry.STYLE_CLASSIC:
                    fragment = ChangePasscodeFragment.newInstance(true);
                    break;
                case LockItemRegistry.STYLE_MODERN:
                    fragment = ChangePictureFragment.newInstance(true);
                    break;
                case LockItemRegistry.STYLE_IPHONE:
                    fragment = ChangePictureSetupFragment.newInstance(true);
                    break;
                case LockItemRegistry.STYLE_PREVIEW:
                    fragment = ChangePassFragment.newInstance(true);
                    break;
                case LockItemRegistry.STYLE_CIRCLE:
                    fragment = SetPicturePasswordFragment.newInstance(true);
                    break;
                case LockItemRegistry.STYLE_LOVE:
                    fragment = ChangePasscodeLoveFragment.newInstance(true);
                    break;
                default:
                    break;
            }
        } else {
            lockType = AppLockSettings.getPatternStyle(appContext);
            switch (lockType) {
                // Pattern editors are built directly and marked with setChanging(true) before they
                // are shown.
                case LockItemRegistry.PATTERN_STYLE_CLASSIC:
                    fragment = new ClassicChangePatternFragment();
                    ((ClassicChangePatternFragment) fragment).setChanging(true);
                    break;
                case LockItemRegistry.PATTERN_STYLE_MODERN:
                    fragment = new PictureChangePatternFragment();
                    ((PictureChangePatternFragment) fragment).setChanging(true);
                    break;
                default:
                    break;
            }
        }
        Fragment currFragment = getCurrentFragment();
        // If a ControllerFragment or a pattern editor is already in container_view, it is left in
        // place, so a second tap does not put another editor on top.
        if (currFragment == null
                || (!(currFragment instanceof ControllerFragment)) && (!(currFragment instanceof BaseChangePatternFragment))) {
            replaceFragment(R.id.container_view, fragment);
        }
    }

    private void selectPatternMode() {
        // passwordType is set before the comparison, so the editor opens only when the stored mode
        // is not already pattern.
        this.passwordType = LockItemRegistry.TYPE_PATTERN;
        if (this.passwordType != AppLockSettings.getLockMode(appContext)) {
            showPasswordEntry(AppLockSettings.getPatternStyle(appContext));
        }
        // The display-pattern row is visible only while pattern mode is selected.
        this.changePasswordView.setVisibility(View.VISIBLE);
        this.modernIcon.setImageResource(R.drawable.ic_change_password_pattern_green);
        this.classicIcon.setImageResource(R.drawable.ic_passcode);
    }

    private void selectPasscodeMode() {
        this.passwordType = LockItemRegistry.TYPE_PASSCODE;
        if (this.passwordType != AppLockSettings.getLockMode(appContext)) {
            showPasswordEntry(AppLockSettings.getPasscodeStyle(appContext));
        }
        // In passcode mode the display-pattern row is hidden and the passcode icon is highlighted.
        this.changePasswordView.setVisibility(View.GONE);
        this.modernIcon.setImageResource(R.drawable.ic_change_password_pattern_dark);
        this.classicIcon.setImageResource(R.drawable.ic_passcode_green);
    }

    // Clears the stored secret of the mode being switched to and asks for a new one
    private void showPasswordEntry(final int lockType) {
        BaseChangePatternFragment patternFragment;
        PasswordFragment passwordFragment;
        // This runs only when the chosen mode differs from the stored one, so the opposite of the
        // stored mode is the mode being chosen. For example, with passcode stored, a tap on
        // viewModern takes the pattern branch here.
        if (getOppositeType() == LockItemRegistry.TYPE_PATTERN) {
            // The old pattern is cleared before a new one is entered. The stored mode stays
            // unchanged until saveLockType runs.
            AppLockSettings.setPattern(null, appContext);
            // Only the classic pattern style maps to the classic editor; every other style uses
            // the picture pattern editor.
            if (lockType == LockItemRegistry.PATTERN_STYLE_CLASSIC) {
                patternFragment = new ClassicChangePatternFragment();
            } else {
                patternFragment = new PictureChangePatternFragment();
            }
            patternFragment.setChanging(true);
            // lockType is captured so that the style chosen here is stored once the editor reports
            // a password.
            patternFragment.setPasscodeChangeListener(password -> onPasswordChanged(lockType, password));
            replaceFragment(R.id.container_view, patternFragment);
        } else {
            AppLockSettings.savePasscode(null, appContext);
            switch (lockType) {
                case LockItemRegistry.STYLE_CLASSIC:
                    passwordFragment = ChangePasscodeFragment.newInstance(true);
                    break;
                case LockItemRegistry.STYLE_IPHONE:
                    passwordFragment = ChangePictureSetupFragment.newInstance(true);
                    break;
                case LockItemRegistry.STYLE_PREVIEW:
                    passwordFragment = ChangePassFragment.newInstance(true);
                    break;
                case LockItemRegistry.STYLE_CIRCLE:
                    passwordFragment = SetPicturePasswordFragment.newInstance(true);
                    break;
                case LockItemRegistry.STYLE_LOVE:
                    passwordFragment = ChangePasscodeLoveFragment.newInstance(true);
                    break;
                // Any passcode style not listed above, STYLE_MODERN included, opens
                // ChangePictureFragment.
                default:
                    passwordFragment = ChangePictureFragment.newInstance(true);
                    break;
            }
            passwordFragment.setCallback(new PasswordFragment.PasswordCallback() {
                @Override
                public void onPasswordEntered(String password) {
                    // A null password leaves the mode and the style as they were.
                    if (password != null) {
                        saveLockType(lockType);
                    }
                }
            });
            replaceFragment(R.id.container_view, passwordFragment);
        }
    }

    private void onPasswordChanged(int lockType, String password) {
        // The same null rule applies as in the passcode callback: only a non-null pattern commits
        // the switch.
        if (password != null) {
            this.saveLockType(lockType);
        }
    }

    private void saveLockType(int lockType) {
        // The opposite mode must be read before setLockMode writes it, because reading it
        // afterwards would flip back to the old mode. For example, with passcode stored this gives
        // pattern, so the mode becomes pattern and lockType is saved as the pattern style.
        int oppositeType = getOppositeType();
        AppLockSettings.setLockMode(
                oppositeType,
                this.getActivity().getApplicationContext()
        );
        if (oppositeType == LockItemRegistry.TYPE_PASSCODE) {
            AppLockSettings.setPasscodeStyle(
                    lockType,
                    this.getActivity().getApplicationContext()
            );
        } else {
            AppLockSettings.setPatternStyle(
                    lockType,
                    this.getActivity().getApplicationContext()
            );
        }
    }

    // 10 is the passcode mode, 20 the pattern mode
    private int getOppositeType() {
        // Any stored mode other than passcode maps to passcode.
        return AppLockSettings.getLockMode(this.getActivity().getApplicationContext()) == LockItemRegistry.TYPE_PASSCODE
                ? LockItemRegistry.TYPE_PATTERN : LockItemRegistry.TYPE_PASSCODE;
    }
}
