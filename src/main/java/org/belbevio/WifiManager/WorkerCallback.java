/*
 * Stateless singleton Handler.Callback for the worker thread's handler; it passes each message to
 * WifiWidgetUpdater.onWorkerMessage and returns that result.
 */
package org.belbevio.WifiManager;

import android.os.Handler;
import android.os.Message;

final class WorkerCallback implements Handler.Callback {
	static final Handler.Callback INSTANCE = new WorkerCallback();
	
	private WorkerCallback() {
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		return WifiWidgetUpdater.onWorkerMessage(msg);
	}

}
