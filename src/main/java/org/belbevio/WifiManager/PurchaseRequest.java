package org.belbevio.WifiManager;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;

/**
 * Asks the store to sell an item: it answers with its checkout screen, which this opens, and later
 * with the outcome as a response code.
 */
final class PurchaseRequest extends BillingRequest {
	private final String mProductId;

	PurchaseRequest(ZBillingService service, String productId) {
		super(service, -1, "REQUEST_PURCHASE");
		mProductId = productId;
	}

	@Override
	void addParams(Bundle request) {
		request.putString("ITEM_ID", mProductId);
	}

	@Override
	void onSent(Bundle response) {
		super.onSent(response);

		PendingIntent checkout = response.getParcelable("PURCHASE_INTENT");
		if (checkout != null) {
			try {
				getService().startIntentSender(checkout.getIntentSender(), new Intent(), 0, 0, 0);
			} catch (IntentSender.SendIntentException e) {
				Log.e("BillingService", "Checkout: " + e);
			}
		}
	}

	@Override
	void responseCodeReceived(int responseCode) {
		PurchaseObservers.responseCodeReceived(responseCode);
	}
}
