package org.belbevio.WifiManager;

import android.os.Handler;

/**
 * Shows the store's answers on the older purchase screen. The service reports through
 * PurchaseObservers; each answer is shown on the screen's thread.
 */
class PurchaseObserver {
	private final ZBillingActivity mActivity;
	private final Handler mHandler;

	PurchaseObserver(ZBillingActivity activity, Handler handler) {
		mActivity = activity;
		mHandler = handler;
	}

	/**
	 * Where billing works, the store is asked again for this user's purchases and the screen shows
	 * what is owned so far; elsewhere it says that purchases are not supported.
	 */
	void onBillingSupported(final boolean supported) {
		mHandler.post(() -> {
			if (supported) {
				mActivity.restoreDatabase();
				mActivity.initializeOwnedItems();
			}
			else {
				mActivity.showPurchaseStateString(R.string.billing_state_not_supported, false);
			}
		});
	}

	void onPurchaseStateChange(final int purchaseState) {
		mHandler.post(() -> mActivity.showPurchaseState(purchaseState));
	}

	/**
	 * The purchase request's outcome. Sent (101) and cancelled (1) are only shown; the purchase
	 * itself counts once the store's signed answer arrives.
	 */
	void onRequestPurchaseResponse(final int responseCode) {
		mHandler.post(() -> {
			if (responseCode == ResponseCodes.RESULT_OK) {
				mActivity.showPurchaseState(101);
			}
			else if (responseCode == ResponseCodes.RESULT_USER_CANCELED) {
				mActivity.showPurchaseState(1);
			}
			else {
				mActivity.showPurchaseStateString(R.string.billing_state_not_supported, false);
			}
		});
	}
}
