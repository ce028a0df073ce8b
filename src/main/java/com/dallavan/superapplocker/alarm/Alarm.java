/*
 * Shows a reminder notification when the saved security-check time is more than sixty hours old,
 * then books the next run through AlarmScheduler, so each firing schedules the one after it.
 * showNotification builds that notification on a shared channel and, when tapped, opens the given
 * activity through a PendingIntent.
 */
package com.dallavan.superapplocker.alarm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import applock.cleaner.application.lock.R;

import com.dallavan.superapplocker.populartools.PopularToolsActivity;
import com.dallavan.superapplocker.util.PrefsManager;
import com.dallavan.superapplocker.util.TimeConstants;

public class Alarm extends BroadcastReceiver {
	/**
	 * Public and mutable; posting again with the same id replaces the notification already shown
	 * instead of adding a second one.
	 */
	public static int notificationId = 9994;
	/**
	 * A fixed request code means every call reuses one PendingIntent slot, and FLAG_UPDATE_CURRENT
	 * swaps in the latest intent.
	 */
	private int requestCode = 11;

	@Override
	public void onReceive(Context context, Intent intent) {
		// An unset time reads as 0, so the elapsed time is huge and the reminder shows.
		long savedTime = PrefsManager.getInstance().getLong(
				"com.dallavan.KEY_TIME_SECURITY", 0);
		// Notify when the last saved time is older than 60 hours
		if (System.currentTimeMillis() - savedTime > TimeConstants.sixtyHoursMillis) {
			showNotification(notificationId, context.getString(R.string.excess_cpu),
					context.getString(R.string.cpu_cooler_now),
					PopularToolsActivity.class, "ACTION_CPU", context);
		}
		// Runs whether or not a notification was shown; the scheduled alarms are one-shot, so
		// without this call the chain would stop here.
		AlarmScheduler.schedule(context);
	}

	public void showNotification(int notificationId, String title,
			String message, Class<?> activityClass, String action, Context context) {
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

			int importance = NotificationManager.IMPORTANCE_LOW;
			// This id must match the one passed to the builder below; creating a channel that
			// already exists does not fail, so this runs on every call.
			NotificationChannel channel = new NotificationChannel(
					"super_app_lock",
					context.getResources()
							.getString(R.string.app_name),
					importance);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		Intent intent = new Intent(context, activityClass);
		// An empty action leaves the intent without one; a null action throws here.
		if (!action.equals("")) {
			intent.setAction(action);
		}

		PendingIntent pendingIntent = PendingIntent.getActivity(context,
				requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				context, "super_app_lock").setContentTitle(title)
				.setContentText(message).setContentIntent(pendingIntent)
				.setOnlyAlertOnce(true);

		builder.setSmallIcon(R.mipmap.ic_launcher);
		builder.setAutoCancel(true);
		// Replaces the setOnlyAlertOnce(true) from the chain above, so posting this id again can
		// alert again.
		builder.setOnlyAlertOnce(false);
		builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
		builder.setOngoing(false);
		notificationManager.notify(notificationId, builder.build());
	}
}
