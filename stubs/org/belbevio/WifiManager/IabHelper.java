package org.belbevio.WifiManager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

/**
 * Stand-in for the Play billing sample's IabHelper (in-app billing v3 helper), which cannot be had
 * here. It answers unpaid: setup succeeds, the inventory is {@link #sOwned}, which holds no purchase
 * unless a test's own call puts one there, and a purchase flow grants nothing.
 */
public class IabHelper
{
	public interface OnIabSetupFinishedListener
	{
		void onIabSetupFinished(IabResult result);
	}

	public interface OnPurchaseFinishedListener
	{
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnQueryInventoryFinishedListener
	{
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	/** What the stand-in store says this user owns: nothing, unless a test adds a purchase. */
	public static final Inventory sOwned = new Inventory();

	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public IabHelper(Context context, byte[] publicKey)
	{
	}

	public void enableDebugLogging(boolean enable)
	{
	}

	public void startSetup(final OnIabSetupFinishedListener listener)
	{
		mHandler.post(() -> listener.onIabSetupFinished(new IabResult(0, "Setup successful.")));
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
			final OnQueryInventoryFinishedListener listener)
	{
		mHandler.post(() -> listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."), sOwned));
	}

	/** No store to buy from: the flow ends at once as billing unavailable (response 3). */
	public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
			OnPurchaseFinishedListener listener, String developerPayload)
	{
		listener.onIabPurchaseFinished(new IabResult(3, "Billing unavailable"), null);
	}

	/** The flow above starts no activity, so no result is pending. */
	public void prepareRequest(String itemType, int requestCode, OnPurchaseFinishedListener listener)
	{
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		return false;
	}

	public void dispose()
	{
		mHandler.removeCallbacksAndMessages(null);
	}
}
