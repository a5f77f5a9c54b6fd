package org.belbevio.WifiManager;

import android.content.DialogInterface;

/**
 * Dialog click handler that passes the dialog and the pressed button index to the activity
 * unchanged.
 */
final class BillingClickListener implements DialogInterface.OnClickListener
{
	private final ZBillingActivityV3 activity;

	BillingClickListener(ZBillingActivityV3 activity)
	{
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		activity._lambda$createDialog$1$ZBillingActivityV3(dialog, which);
	}
}
