package org.belbevio.WifiManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Play billing sample's Inventory (in-app billing v3 helper), which cannot be had
 * here: the purchases owned and the products listed. It holds no purchase unless a test adds one.
 */
public class Inventory
{
	private final Map<String, Purchase> mPurchases = new HashMap<String, Purchase>();

	/** For tests only: nothing in the program adds a purchase. */
	public void addPurchase(Purchase p)
	{
		mPurchases.put(p.getSku(), p);
	}

	public Purchase getPurchase(String sku)
	{
		return mPurchases.get(sku);
	}

	/** The stand-in store lists no products, hence no price. */
	public SkuDetails getSkuDetails(String sku)
	{
		return null;
	}
}
