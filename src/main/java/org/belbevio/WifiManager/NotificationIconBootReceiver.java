/*
 * Handles any broadcast it receives by asking WifiWidgetUpdater to refresh notifications, whatever
 * the intent's action.
 */
package org.belbevio.WifiManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationIconBootReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		WifiWidgetUpdater.refreshNotifications(context);
	}
}
