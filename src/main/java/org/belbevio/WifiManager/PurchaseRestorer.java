package org.belbevio.WifiManager;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Run when the premium check fails: asks billing whether premium was bought and, if an owned
 * purchase is there, saves it and sends "actionPurchaseRestored" so the activity checks again.
 */
public class PurchaseRestorer implements IabHelper.OnQueryInventoryFinishedListener
{
	private static final String TAG = "PurchaseRestorer";
	private static final String PREMIUM_SKU = "prem";

	private final Context mContext;
	private IabHelper mHelper;

	public PurchaseRestorer(Context context)
	{
		mContext = context.getApplicationContext();
	}

	public void start()
	{
		if (mHelper != null) {
			return;
		}

		mHelper = new IabHelper(mContext, APList.combinedKeyBytes());
		mHelper.startSetup(result -> {
			if (mHelper == null) return;

			if (!result.isSuccess()) {
				CrashLogger.logInfo(TAG, "Billing setup failed: %s", result);
				finish();
				return;
			}

			mHelper.queryInventoryAsync(false, null, this);
		});
	}

	@Override
	public void onQueryInventoryFinished(IabResult result, Inventory inventory)
	{
		if (mHelper == null) return;

		Purchase purchase = result.isSuccess() ? inventory.getPurchase(PREMIUM_SKU) : null;

		// Only a purchase in force (state 0) is restored; a refunded one would fail the check again.
		if (purchase != null && purchase.getPurchaseState() == 0) {
			APList.savePurchaseState(mContext, PREMIUM_SKU, 0);
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("actionPurchaseRestored"));
		}

		finish();
	}

	private void finish()
	{
		mHelper.dispose();
		mHelper = null;
	}
}
