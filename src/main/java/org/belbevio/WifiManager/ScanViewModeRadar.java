/*
 * Forwards scan events from the hosting activity to a radar view: settings, network lists and
 * Wi-Fi state each go straight to the ScanRadarView, and redraw requests invalidate it. The view
 * is looked up in initialize, so initialize must run before any other callback here, or the
 * forwarding calls would reach a null field.
 */
package org.belbevio.WifiManager;

import android.content.Context;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

public class ScanViewModeRadar extends ActivityDelegate {
	private ScanRadarView mRadarView;

	@Override
	public void initialize(WifiControlActivity activity, View rootView) {
		super.initialize(activity, rootView);

		mRadarView = (ScanRadarView) rootView.findViewById(R.id.scan_radar_view);
		
		View helpButton = activity.findViewById(R.id.button_radar_help);
		helpButton.setOnClickListener(
				v -> mActivity.showDialogRadarHelp());
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		return false;
	}

	@Override
	public void setSettings(ScanSettings settings, APList aps) {
		mRadarView.setSettings(settings);
	}
	
	@Override
	public void updateNetworkList(APStateWatcher watcher, APList aps) {
		mRadarView.setNetworkInformation(watcher.getState(), aps);
	}

	@Override
	public void redrawNetworkList(boolean scanResultsChanged) {
		// A changed result set clears the radar's list before the redraw. Otherwise only
		// invalidate runs, and the view repaints from the data it already holds.
		if (scanResultsChanged) {
			mRadarView.resetNetworkList();
		}

		mRadarView.invalidate();
	}

	@Override
	public void onUpdateWifiState(Context context, APState state) {
		mRadarView.updateWifiState(state);
	}
	
	@Override
	public void onNativeAdChange(AdHelper.AdViewRenderer nativeAd) {
		
	}
}
