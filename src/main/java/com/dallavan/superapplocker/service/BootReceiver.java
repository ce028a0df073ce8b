/*
 * On any broadcast it receives, sends the start-notification action through NotificationHelper;
 * AppLockService handles that action by going foreground and starting the monitors enabled in
 * preferences.
 */
package com.dallavan.superapplocker.service;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dallavan.superapplocker.util.AppConstants;
import com.dallavan.superapplocker.util.NotificationHelper;

public class BootReceiver extends BroadcastReceiver {
    @SuppressLint("UnsafeProtectedBroadcastReceiver")
    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationHelper.sendServiceAction(context, AppConstants.actionStartNotifi, true);
    }
}
