package org.belbevio.WifiManager;

import android.view.View;

/**
 * Forwards clicks to _lambda$onCreate$0$ApStateWidgetSwitcherActivity on the activity.
 */
final class SwitcherFirstClickListener implements View.OnClickListener
{
	private final ApStateWidgetSwitcherActivity activity;

	SwitcherFirstClickListener(ApStateWidgetSwitcherActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onClick(View v)
	{
		activity._lambda$onCreate$0$ApStateWidgetSwitcherActivity(v);
	}
}
