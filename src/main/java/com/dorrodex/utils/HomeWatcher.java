/*
 * Turns the system's close-system-dialogs broadcast into home-key and recent-apps callbacks.
 * setListener must run before startWatch, since it creates the receiver that startWatch registers
 * and stopWatch unregisters; until then both calls do nothing. The receiver reads the broadcast's
 * "reason" extra, logs any non-null value, and calls the listener only for "homekey" and
 * "recentapps".
 */
package com.dorrodex.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

public class HomeWatcher {
	static final String TAG = "HomeWatcher";
	private Context context;
	private IntentFilter filter;
	private HomeListener listener;
	private HomeKeyReceiver receiver;

	public HomeWatcher(Context context) {
		this.context = context;
		filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
	}

	public void setListener(HomeListener listener) {
		this.listener = listener;
		receiver = new HomeKeyReceiver();
	}

	public void startWatch() {
		if (receiver != null) {
			context.registerReceiver(receiver, filter);
		}
	}

	/**
	 * Must follow startWatch, because unregistering a receiver that is not registered throws
	 * IllegalArgumentException.
	 */
	public void stopWatch() {
		if (receiver != null) {
			context.unregisterReceiver(receiver);
		}
	}

	class HomeKeyReceiver extends BroadcastReceiver {
		final String reasonKey = "reason";
		final String globalActionsKey = "globalactions";
		final String recentAppsKey = "recentapps";
		final String homeKey = "homekey";

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
				String reason = intent.getStringExtra(reasonKey);
				if (reason != null) {
					Log.e(TAG, "action:" + action + "," + "reason:" + reason);
					// The listener is read at delivery time; with no listener the reason is still
					// logged.
					if (listener != null) {
						if (reason.equals(homeKey)) {
							// Home key pressed.
							listener.onHomePressed();
						} else if (reason.equals(recentAppsKey)) {
							// RECENT_APPS key pressed.
							listener.onRecentAppsPressed();
						}
					}
				}
			}
		}
	}

	public interface HomeListener {
		void onHomePressed();
		void onRecentAppsPressed();
	}
}
