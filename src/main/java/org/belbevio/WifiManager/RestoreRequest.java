package org.belbevio.WifiManager;

import android.os.Bundle;

/**
 * Asks the store to send again every purchase this user made, as PURCHASE_STATE_CHANGED broadcasts.
 */
final class RestoreRequest extends BillingRequest {
	RestoreRequest(ZBillingService service) {
		super(service, -1, "RESTORE_TRANSACTIONS");
	}

	@Override
	void addParams(Bundle request) {
		request.putLong("NONCE", PurchaseParser.newNonce());
	}
}
