package org.belbevio.WifiManager;

import android.os.Bundle;

/**
 * Asks the store for the purchases behind its notifications; they come as a PURCHASE_STATE_CHANGED
 * broadcast.
 */
final class PurchaseInfoRequest extends BillingRequest {
	private final String[] mNotifyIds;

	PurchaseInfoRequest(ZBillingService service, int startId, String[] notifyIds) {
		super(service, startId, "GET_PURCHASE_INFORMATION");
		mNotifyIds = notifyIds;
	}

	@Override
	void addParams(Bundle request) {
		request.putLong("NONCE", PurchaseParser.newNonce());
		request.putStringArray("NOTIFY_IDS", mNotifyIds);
	}
}
