package org.belbevio.WifiManager;

import android.content.DialogInterface;

/**
 * The Help button of the purchase screen's connection dialogs: opens the billing help page.
 */
final class BillingHelpListener implements DialogInterface.OnClickListener
{
	private final ZBillingActivityV3 activity;

	BillingHelpListener(ZBillingActivityV3 activity)
	{
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		activity.startWebActivity(R.string.billing_help_url);
	}
}
