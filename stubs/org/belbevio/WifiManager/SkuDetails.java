package org.belbevio.WifiManager;

/**
 * Stand-in for the Play billing sample's SkuDetails (in-app billing v3 helper), which cannot be
 * had here. The stand-in store lists no products, so none is ever made.
 */
public class SkuDetails
{
	private final String mPrice;

	public SkuDetails(String price)
	{
		mPrice = price;
	}

	public String getPrice()
	{
		return mPrice;
	}
}
