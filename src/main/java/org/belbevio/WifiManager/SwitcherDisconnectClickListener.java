/*
 * Forwards each click to the switcher activity's onDisconnectClicked with the clicked view, using
 * the activity fixed at construction.
 */
package org.belbevio.WifiManager;

import android.view.View;

/**
 * Forwards clicks to onDisconnectClicked on the activity.
 */
final class SwitcherDisconnectClickListener implements View.OnClickListener
{
	private final ApStateWidgetSwitcherActivity activity;

	SwitcherDisconnectClickListener(ApStateWidgetSwitcherActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onClick(View v)
	{
		activity.onDisconnectClicked(v);
	}
}
