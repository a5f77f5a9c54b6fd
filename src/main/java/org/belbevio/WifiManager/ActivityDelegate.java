/*
 * Declares the callbacks that WifiControlActivity passes to a pluggable view layer: ad changes,
 * network-list redraws and updates, Wi-Fi state, scan settings and context menus.
 */
package org.belbevio.WifiManager;

import android.content.Context;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

abstract public class ActivityDelegate {
	
	WifiControlActivity mActivity;

	public abstract void onNativeAdChange(AdHelper.AdViewRenderer advert);

	public abstract void redrawNetworkList(boolean forceRecreate);

	public abstract void updateNetworkList(APStateWatcher stateWatcher, APList apList);

	public abstract void onUpdateWifiState(Context context, APState state);

	public abstract void setSettings(ScanSettings settings, APList apList);

	public abstract void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo);

	public abstract boolean onContextItemSelected(MenuItem item);

	/**
	 * Stores the activity for subclasses to use, so any override must call this version before
	 * relying on mActivity.
	 */
	public void initialize(WifiControlActivity activity, View contentView) {
		mActivity = activity;
	}
}
