/*
 * Turns the system's close-system-dialogs broadcast into home and recent-apps callbacks on a
 * HomeKeyListener. setListener must be called before register, because it creates the receiver;
 * until then register and unregister do nothing. The receiver dispatches on the broadcast's
 * "reason" extra and ignores other reasons and broadcasts that have none.
 */
package com.dallavan.superapplocker.applock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

public class HomeKeyWatcher {

	private Context context;

	private IntentFilter filter;

	private HomeKeyListener listener;

	private CloseDialogReceiver receiver;

	static final String LOG_TAG = "hg";

	public HomeKeyWatcher(Context context) {
		this.context = context;
		filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
	}

	public void setListener(HomeKeyListener listener) {
		this.listener = listener;
		// Each call creates a new receiver, so unregister removes only the receiver from the
		// latest call.
		receiver = new CloseDialogReceiver();
	}

	public void register() {
		if (receiver != null)
			context.registerReceiver(receiver, filter);
	}

	public void unregister() {
		// The platform throws IllegalArgumentException when asked to remove a receiver that is not
		// registered, so each call must pair with an earlier register.
		if (receiver != null)
			context.unregisterReceiver(receiver);
	}

	class CloseDialogReceiver extends BroadcastReceiver {

		final String reasonKey = "reason";

		final String globalActionsReason = "globalactions";

		final String recentAppsReason = "recentapps";

		final String homeKeyReason = "homekey";

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
				String reason = intent.getStringExtra(reasonKey);
				if (reason != null) {
					Log.e(LOG_TAG, "action:" + action + ",reason:" + reason);
					if (listener != null) {
						if (reason.equals(homeKeyReason)) {
							listener.onHomePressed();
						} else if (reason.equals(recentAppsReason)) {
							listener.onRecentAppsPressed();
						}
					}
				}
			}
		}

	}

	public interface HomeKeyListener {

		void onHomePressed();

		void onRecentAppsPressed();
	}

}
