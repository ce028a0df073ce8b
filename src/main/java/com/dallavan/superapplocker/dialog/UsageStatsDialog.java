/*
 * A dialog that asks for the usage-access permission. The enable button first requires the overlay
 * permission on API 23 and later. If that is missing, this dialog hands over to a non-cancelable
 * OverlayPermissionDialog and closes. Otherwise it opens the system usage-access settings for a
 * result and starts the lock service variant that matches the API level. When the user returns
 * from settings, onActivityResult checks hasUsageAccess and dismisses only once access is granted,
 * so the dialog stays up while access is still missing.
 */
package com.dallavan.superapplocker.dialog;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import applock.cleaner.application.lock.R;

import com.dallavan.superapplocker.service.AppLockService;
import com.dallavan.superapplocker.service.AppLockServicePreLoLiPop;
import com.dallavan.superapplocker.util.AppConstants;

public class UsageStatsDialog extends DialogFragment implements View.OnClickListener {

    /**
     * onActivityResult matches this code to recognise the return from the usage-access settings
     * screen.
     */
    private static final int REQUEST_USAGE_ACCESS = 303;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dialog_permission_usage, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        initViews(view);
    }

    private void initViews(View view) {
        initExtras(view);
        setupViews(view);
    }

    private void initExtras(View view) {

    }

    private void setupViews(View view) {
        ((TextView) view.findViewById(R.id.text_msg)).setText(getString(R.string.for_android_5) + getString(R.string.request_permit_usage));
        view.findViewById(R.id.btn_enable).setOnClickListener(this);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_USAGE_ACCESS) {
            if (hasUsageAccess()) {
                dismiss();
            }
        }
    }

    public boolean hasUsageAccess() {
        // Usage access doesn't exist before Lollipop, so older levels always count as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                PackageManager packageManager = getContext().getPackageManager();
                if (packageManager == null) return false;
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(getContext().getPackageName(), 0);
                AppOpsManager appOpsManager = (AppOpsManager) getContext().getSystemService(Context.APP_OPS_SERVICE);
                // checkOpNoThrow returns the mode rather than throwing. Only MODE_ALLOWED counts,
                // so the default, ignored or errored modes all read as no access.
                int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                        applicationInfo.uid, applicationInfo.packageName);
                return (mode == AppOpsManager.MODE_ALLOWED);
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        } else {
            return true;
        }
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_enable:
                // The overlay check comes first. Without that permission the usage flow and the
                // service start are skipped entirely.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(getContext())) {
                    if (getActivity() != null) {
                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                        OverlayPermissionDialog overlayDialog = new OverlayPermissionDialog();
                        // Making it non-cancelable means back or an outside tap can't close the
                        // overlay prompt.
                        overlayDialog.setCancelable(false);
                        overlayDialog.show(fragmentManager, overlayDialog.getClass().getSimpleName());
                    }
                    dismiss();
                    return;
                }
                // The service starts right away, without waiting for the settings result or for
                // access to be granted.
                startActivityForResult(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS), REQUEST_USAGE_ACCESS);
                Intent service;
                // This uses ">" where hasUsageAccess uses ">=". On API 21 itself, the pre-Lollipop
                // service and its command type are used. API 22 and later use AppLockService.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                    service = new Intent(getContext(), AppLockService.class);
                    service.putExtra("app_lock_action_command_type", AppLockService.commandTypeScan);
                    service.putExtra("app_lock_action_command", AppLockService.actionValueDefault);
                    service.putExtra("com.dallavan.KEY_VIEW_GUILE", AppConstants.guideTypeUsageAccess);
                } else {
                    service = new Intent(getContext(), AppLockServicePreLoLiPop.class);
                    service.putExtra("app_lock_action_command_type", AppLockServicePreLoLiPop.COMMAND_TYPE_SECURITY);
                    service.putExtra("app_lock_action_command", AppLockServicePreLoLiPop.SUB_COMMAND_SHOW);
                    service.putExtra("com.dallavan.KEY_VIEW_GUILE", AppConstants.guideTypeUsageAccess);
                }
                getContext().startService(service);
                break;
        }
    }
}
