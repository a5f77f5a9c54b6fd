/*
 * Receives system Wi-Fi broadcasts and widget tap actions and routes them. State-change broadcasts
 * trigger widget refreshes. Wi-Fi and tether toggle taps pass through confirmThenRun, which reads
 * a stored preference to run the action, ask for confirmation, or ignore the tap. Confirmation
 * relaunches a copy of the same intent through ToggleConfirmActivity with a Confirmed extra, so
 * its second delivery runs the action. Boot, explicit on/off and best-network actions call
 * WifiWidgetUpdater directly.
 */
package org.belbevio.WifiManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;

public class WidgetUpdateReceiver extends BroadcastReceiver {

	static final void toggleTethering(Context context) {
		WifiWidgetUpdater.toggleTethering(context);
	}
	
	/**
	 * Loaded on first use and then shared by every receiver instance in the process. The class
	 * lock keeps two concurrent first calls from both creating it.
	 */
	private static SharedPreferences prefs;
	
	interface ActionCallback {
		void run();
	}
	
	private void confirmThenRun(Context context, Intent intent, int requestResId, ActionCallback callback) {
		synchronized (WidgetUpdateReceiver.class) {
			if (prefs == null) {
				prefs = context.getApplicationContext().getSharedPreferences("org.belbevio.WifiControl.Prefs", Context.MODE_PRIVATE);
			}
		}
		
		// Value 1 asks first, 2 ignores the tap, and 0 or any other value falls through to run the
		// action at once.
		int widgetAction = prefs.getInt("prefWidgetAction", 0);
		
		switch (widgetAction) {
		case 1:
			// Ask the user to confirm before running the action
			if (!intent.getBooleanExtra("Confirmed", false)) {
				// The copy keeps the original action and extras plus Confirmed=true. When
				// ToggleConfirmActivity rebroadcasts it, this method reaches this check again,
				// skips the prompt and runs the callback.
				Intent confirmedIntent = new Intent(intent);
				confirmedIntent.putExtra("Confirmed", true);

				Intent confirmActivityIntent = new Intent(context, ToggleConfirmActivity.class);
				// NEW_TASK is required because the activity is started from a receiver context
				// rather than an activity.
				confirmActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				confirmActivityIntent.putExtra(ToggleConfirmActivity.EXTRA_CONFIRMED_INTENT, confirmedIntent);
				confirmActivityIntent.putExtra(ToggleConfirmActivity.EXTRA_MESSAGE, context.getString(requestResId));

				context.startActivity(confirmActivityIntent);
				return;
			}
			break;
		case 2:
			// Widget taps are ignored
			WifiUtils.showLayoutToast(context, context.getString(R.string.widget_toggle_confirm_ignore_toast));
			return;
		}
		
		callback.run();
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent == null) {
			return;
		}
		
		String action = intent.getAction();
		if (action == null) {
			return;
		}
		
		if (action.equals(WifiManager.RSSI_CHANGED_ACTION)
				|| action.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
				|| action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)
				|| action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)
				|| action.equals("org.belbevio.WifiManager.UPDATE_WIDGETS_ACTION")) {
			
			// rssi stays 0 for every action except RSSI_CHANGED, where it takes the new level, or
			// 0 if the extra is absent.
			int rssi = 0;
			
			if (action.equals(WifiManager.RSSI_CHANGED_ACTION)) {
				rssi = intent.getIntExtra(WifiManager.EXTRA_NEW_RSSI, 0);
			}
			
			WidgetUpdater.requestWidgetsUpdate(context, rssi);

			if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
				WidgetUpdater.requestAllBestNetworkWidgetsUpdate(context);
			}

			if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
				int currState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);
				int previousState = intent.getIntExtra(WifiManager.EXTRA_PREVIOUS_WIFI_STATE, -1);
				// The access-point update runs only on the change into enabled, not on repeated
				// enabled broadcasts.
				if (currState == WifiManager.WIFI_STATE_ENABLED
						&& previousState != WifiManager.WIFI_STATE_ENABLED) {
					WidgetUpdater.requestAccessPointsUpdate(context);
				}
			}
		} else if (action.equals("org.belbevio.WifiManager.ON_OFF_ACTION_1x1")
				|| action.equals("org.belbevio.WifiManager.ON_OFF_ACTION_2x1")
				|| action.equals("org.belbevio.WifiManager.ON_OFF_ACTION_3x1")
				|| action.equals("org.belbevio.WifiManager.ON_OFF_ACTION_4x1")) {
			confirmThenRun(context, intent, R.string.widget_toggle_confirm_wifi, new ActionCallback() {
				@Override
				public void run() {
					WifiWidgetUpdater.toggleWifi(context);
				}
			});
		} else if (action.equals("org.belbevio.WifiManager.TOGGLE_TETHER_ACTION")) {
			// Devices without hotspot support get a toast and no confirmation prompt.
			if (!WifiApHelper.isWifiApAvailable(context)) {
				WifiUtils.showToast(context, R.string.tether_not_supported);
				return;
			}

			confirmThenRun(context, intent, R.string.widget_toggle_confirm_tether, new TetherToggleCallback(context));
		} else if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
			WifiWidgetUpdater.refreshNotifications(context);
		} else if (action.equals("org.belbevio.WifiManager.ON_API_ACTION")) {
			WifiWidgetUpdater.enableWifi(context);
		} else if (action.equals("org.belbevio.WifiManager.OFF_API_ACTION")) {
			WifiWidgetUpdater.disableWifi(context);
		} else if (action.equals("org.belbevio.WifiManager.TOGGLE_BEST_ACTION")) {
			// The extra carries the widget's current state, so the new value is its inverse. A
			// missing extra counts as false, which enables.
			WifiWidgetUpdater.setBestNetworkEnabled(context, !intent.getBooleanExtra("currState", false));
		}
	}
}
