/*
 * Forwards each non-null broadcast it receives to the shared BestNetworkSwitcher's handleIntent.
 */
package org.belbevio.WifiManager.best;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BestNetworkReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent != null) {
			BestNetworkSwitcher.getInstance(context).handleIntent(intent);
		}
	}
}
