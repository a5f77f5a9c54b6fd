/*
 * Stateless singleton Handler.Callback for the main-looper handler; it passes every message to
 * WifiWidgetUpdater.onMainMessage and returns that result.
 */
package org.belbevio.WifiManager;

import android.os.Handler;
import android.os.Message;

final class MainCallback implements Handler.Callback {
	static final Handler.Callback INSTANCE = new MainCallback();
	
	private MainCallback() {
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		return WifiWidgetUpdater.onMainMessage(msg);
	}
	
}
