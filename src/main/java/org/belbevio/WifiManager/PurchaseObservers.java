package org.belbevio.WifiManager;

import android.content.Context;

/**
 * Where ZBillingService and its requests report the store's answers: the purchase screen's
 * observer while the screen is started, and the stored purchase state.
 */
final class PurchaseObservers {
	private static PurchaseObserver sObserver;

	private PurchaseObservers() {
	}

	static synchronized void register(PurchaseObserver observer) {
		sObserver = observer;
	}

	static synchronized void unregister() {
		sObserver = null;
	}

	static synchronized void billingSupported(boolean supported) {
		if (sObserver != null) {
			sObserver.onBillingSupported(supported);
		}
	}

	/**
	 * A purchase from the store's answer, which PurchaseParser has verified: stored as APList
	 * stores the newer screen's purchases, then shown.
	 */
	static synchronized void purchaseStateChanged(Context context, int purchaseState, String productId,
			long purchaseTime, String payload) {
		APList.savePurchaseState(context, productId, purchaseState);
		if (sObserver != null) {
			sObserver.onPurchaseStateChange(purchaseState);
		}
	}

	static synchronized void responseCodeReceived(int responseCode) {
		if (sObserver != null) {
			sObserver.onRequestPurchaseResponse(responseCode);
		}
	}
}
