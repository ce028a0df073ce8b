/*
 * Asks the user whether to lock a newly installed package, whose name arrives in the "install_app"
 * intent extra. onCreate stores that extra before inflating the layout, because initViews and then
 * bindContent need it to resolve the app's label and fill the prompt text. bindContent also starts
 * a native ad load into the ad container. The OK button sets the package's lock flag through
 * AppLockSettings and closes the screen. Cancel only closes it.
 */
package com.dallavan.superapplocker.applock.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import applock.cleaner.application.lock.R;

import com.dallavan.core.AdLoader;
import com.dallavan.superapplocker.applock.AppLockSettings;
import com.dallavan.superapplocker.applock.button.FButton;

public class LockAppNewInstall extends FragmentActivity implements View.OnClickListener {
    private String installedPackage;

    public static final Intent newIntent(Context context) {
        Intent intent = new Intent(context, LockAppNewInstall.class);
        // NEW_TASK lets a non-activity context start this screen. Adding MULTIPLE_TASK makes every
        // launch open a fresh task instead of bringing an existing one forward.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        return intent;
    }

    private boolean initialized = true;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The orientation is left unspecified only on API 26 (O). Every other level is locked to
        // portrait.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // This must be read before initViews runs, because bindContent looks the package up by
        // this value.
        installedPackage = getIntent().getStringExtra("install_app");
        setContentView(R.layout.lock_screen_super);
        initViews();
    }

    private void initViews() {
        Log.d("VIDEO_EDIT_URI_KEY: ", "" + installedPackage);

        // contentText has to be bound before bindContent, which writes the prompt into it.
        contentText = (TextView) findViewById(R.id.text_content);
        findViewById(R.id.ok_btn).setOnClickListener(this);
        findViewById(R.id.cancel_btn).setOnClickListener(this);
        bindContent();
    }

    TextView contentText;
    FButton okButton;
    FButton cancelButton;

    private void bindContent() {
        PackageManager packageManager = getApplicationContext().getPackageManager();
        ApplicationInfo applicationInformation;

        // If the package isn't found, the info is left null and the label falls back to
        // "(unknown)" instead of aborting the screen.
        try {
            applicationInformation = packageManager.getApplicationInfo(installedPackage, 0);
        } catch (final PackageManager.NameNotFoundException e) {
            applicationInformation = null;
        }
        final String applicationName = (String) ((applicationInformation != null) ? packageManager.getApplicationLabel(applicationInformation) : "(unknown)");
        // The prompt is built as HTML so that the app name shows in green right after the
        // localised question. For example, it reads "<prompt> <green>Camera</green> ?".
        contentText.setText(Html.fromHtml(getString(R.string.lock_new_app) + " <font color='#12AA53'>" + applicationName + "</font> ?"));
        new AdLoader.AdLoaderBuilder(this).
                setContainer((FrameLayout) findViewById(R.id.fl_ad_native))
                .setLayout(R.layout.layout_ad_native).setAdUnitId(getString(R.string.admob_native_id))
                .build().load();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ok_btn:
                // The flag is written only when it isn't already set, so confirming for a package
                // that is already locked changes nothing before the screen closes.
                if (!AppLockSettings.getFlag(getApplicationContext(), installedPackage)) {
                    AppLockSettings.setFlag(getApplicationContext(), installedPackage, true);
                }
                finish();
                break;
            case R.id.cancel_btn:
                finish();
                break;
        }
    }
}
