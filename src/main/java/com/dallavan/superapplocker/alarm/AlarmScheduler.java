/*
 * Books the next one-shot wake-up broadcast to Alarm at a random time some hours ahead, or
 * withdraws it. Both methods build the same PendingIntent: request code 109 and an explicit intent
 * to Alarm. That match is what lets cancel find the alarm that schedule set, and lets a new
 * schedule replace one still pending.
 */
package com.dallavan.superapplocker.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Calendar;
import java.util.Random;

public class AlarmScheduler {

	public static int requestCode = 109;

	public static void schedule(Context context) {
		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		if (am == null)
			return;

		Intent intent = new Intent(context, Alarm.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
				requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		// Next alarm fires 5 to 14 hours from now
		int hours = new Random().nextInt(10) + 5;

		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.HOUR, hours);

		long triggerTime = calendar.getTimeInMillis();
		// On API 23 and above the alarm is exact and may fire during Doze; on 19 to 22 it is exact
		// but held by Doze; below 19 it uses plain set, which was still exact on those versions.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTime,
					pendingIntent);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			am.setExact(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
		} else {
			am.set(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
		}
	}

	public static void cancel(Context context) {
		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, Alarm.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
				requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		alarmManager.cancel(pendingIntent);

	}
}
