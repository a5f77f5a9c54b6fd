package org.belbevio.WifiManager;

import android.os.Bundle;

/**
 * Asks the store whether it sells in-app items to this user; the answer comes with the request.
 */
final class CheckBillingRequest extends BillingRequest {
	CheckBillingRequest(ZBillingService service) {
		super(service, -1, "CHECK_BILLING_SUPPORTED");
	}

	@Override
	void onSent(Bundle response) {
		PurchaseObservers.billingSupported(responseCode(response) == ResponseCodes.RESULT_OK);
	}
}
