package org.belbevio.WifiManager;

/**
 * Stand-in for the Play billing sample's Purchase (in-app billing v3 helper), which cannot be had
 * here. Only a test makes one: the stand-in store sells nothing.
 */
public class Purchase
{
	private final String mSku;
	private final int mPurchaseState;

	/** purchaseState as Play reports it: 0 purchased, 1 cancelled, 2 refunded. */
	public Purchase(String sku, int purchaseState)
	{
		mSku = sku;
		mPurchaseState = purchaseState;
	}

	public String getSku()
	{
		return mSku;
	}

	public int getPurchaseState()
	{
		return mPurchaseState;
	}

	@Override
	public String toString()
	{
		return "Purchase: " + mSku + " state " + mPurchaseState;
	}
}
