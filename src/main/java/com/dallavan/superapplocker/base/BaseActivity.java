package com.dallavan.superapplocker.base;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.dallavan.superapplocker.util.PrefsManager;

/**
 * Base of the app's screens: applies the chosen theme, asks for runtime permissions and reports
 * the grant through {@link #onPermissionGranted(int)}.
 */
public abstract class BaseActivity extends AppCompatActivity {
    private static final String ENABLED_NOTIFICATION_LISTENERS = "enabled_notification_listeners";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        setTheme(PrefsManager.getInstance().getThemeStyle());
        super.onCreate(savedInstanceState);
    }

    /**
     * Calls {@link #onPermissionGranted(int)} at once when every permission is held, else asks
     * for them; the grant then comes back through onRequestPermissionsResult.
     */
    protected void requestPermissions(int requestCode, String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, permissions, requestCode);
                return;
            }
        }
        onPermissionGranted(requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length == 0) {
            return;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        onPermissionGranted(requestCode);
    }

    protected void onPermissionGranted(int requestCode) {
    }

    /**
     * Whether a notification listener of this package is among the enabled ones.
     */
    public boolean isNotificationListenerEnabled() {
        final String flat = Settings.Secure.getString(getContentResolver(), ENABLED_NOTIFICATION_LISTENERS);
        if (!TextUtils.isEmpty(flat)) {
            for (String name : flat.split(":")) {
                final ComponentName cn = ComponentName.unflattenFromString(name);
                if (cn != null && TextUtils.equals(getPackageName(), cn.getPackageName())) {
                    return true;
                }
            }
        }
        return false;
    }
}
