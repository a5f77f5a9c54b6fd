package org.belbevio.WifiManager;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands each work item that WidgetUpdater packed into its intent to the updater thread. The
 * updater stops this service once the item's start id is handled.
 */
public class WidgetUpdateService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		WifiWidgetUpdater.enqueueWorkItem(this, WifiWidgetUpdater.WorkItem.fromIntent(intent, this, startId));
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
