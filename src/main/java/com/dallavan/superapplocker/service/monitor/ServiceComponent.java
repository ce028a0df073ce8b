/*
 * Lets monitor components work through a BaseService: they register and unregister broadcast
 * receivers on it, read strings from it and get its application context, and they can start the
 * lock service with a typed command. A subclass passes the owning service to the constructor. All
 * receiver registration goes through that service, so a registration must be undone before the
 * service is destroyed. Screen on/off broadcasts reach the listener only after setListener has set
 * one and registerScreenReceiver has run.
 */
package com.dallavan.superapplocker.service.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.dallavan.superapplocker.service.AppLockService;
import com.dallavan.superapplocker.service.AppLockServicePreLoLiPop;
import com.dallavan.superapplocker.service.BaseService;

public class ServiceComponent {
    /**
     * Stays null until setListener is called, and ScreenReceiver drops broadcasts while it is
     * null.
     */
    protected IntentListener listener = null;
    protected BaseService baseService = null;
    protected final ScreenReceiver screenReceiver;

    public ServiceComponent(BaseService baseService) {
        this.baseService = baseService;
        // The receiver is built once, so the same instance that is registered can later be handed
        // to unregisterReceiverSafely.
        this.screenReceiver = new ScreenReceiver();
    }

    // Sends a command to the lock service matching the platform version.
    public static void sendCommand(Context context, int type, int command) {

        Intent service;
        // API 21 and below start AppLockServicePreLoLiPop and later levels start AppLockService.
        // The two extras carry the command type and the command to that service's onStartCommand.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
            service = new Intent(context, AppLockServicePreLoLiPop.class);
        } else {
            service = new Intent(context, AppLockService.class);
        }
        service.putExtra(AppLockService.actionCommandTypeKey, type);
        service.putExtra(AppLockService.actionCommandKey, command);
        context.startService(service);
    }

    protected ServiceComponent setListener(IntentListener listener) {
        this.listener = listener;
        return this;
    }

    public void registerScreenReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        registerReceiver(screenReceiver, intentFilter);
    }

    public void unregisterReceiverSafely(BroadcastReceiver broadcastReceiver) {
        if (broadcastReceiver != null) {
            // The null check is the only guard here. Android throws IllegalArgumentException for a
            // receiver that is not registered, which is why BatteryMonitor.stop catches it.
            baseService.unregisterReceiver(broadcastReceiver);
        }
    }

    public String getString(int id) {
        return baseService.getString(id);
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // Registers on the service itself, not on the application context, so the registration
        // lives only as long as that service.
        baseService.registerReceiver(receiver, filter);
    }

    public Context getContext() {
        // Hands out the application context rather than the service instance.
        return baseService.getApplicationContext();
    }

    // Forwards screen on/off broadcasts to the listener.
    private final class ScreenReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (listener != null) {
                listener.onReceive(context, intent);
            }
        }
    }

    public interface IntentListener {
        void onReceive(Context context, Intent intent);
    }
}
