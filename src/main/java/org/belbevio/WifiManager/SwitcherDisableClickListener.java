/*
 * Forwards each click to the switcher activity's onDisableClicked with the clicked view, using the
 * activity fixed at construction.
 */
package org.belbevio.WifiManager;

import android.view.View;

/**
 * Forwards clicks to onDisableClicked on the activity.
 */
final class SwitcherDisableClickListener implements View.OnClickListener
{
	private final ApStateWidgetSwitcherActivity activity;

	SwitcherDisableClickListener(ApStateWidgetSwitcherActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onClick(View v)
	{
		activity.onDisableClicked(v);
	}
}
