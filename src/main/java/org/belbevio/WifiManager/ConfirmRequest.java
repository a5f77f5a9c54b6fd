package org.belbevio.WifiManager;

import android.os.Bundle;

/**
 * Tells the store that these notifications arrived, so that it stops sending them.
 */
final class ConfirmRequest extends BillingRequest {
	private final String[] mNotifyIds;

	ConfirmRequest(ZBillingService service, int startId, String[] notifyIds) {
		super(service, startId, "CONFIRM_NOTIFICATIONS");
		mNotifyIds = notifyIds;
	}

	@Override
	void addParams(Bundle request) {
		request.putStringArray("NOTIFY_IDS", mNotifyIds);
	}
}
