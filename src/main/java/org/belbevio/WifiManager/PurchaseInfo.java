package org.belbevio.WifiManager;

/**
 * One purchase in the store's signed answer. purchaseState is the store's: 0 purchased,
 * 1 cancelled, 2 refunded.
 */
final class PurchaseInfo {
	int purchaseState;
	String productId;
	long purchaseTime;
	String notificationId;
	String payload;
}
