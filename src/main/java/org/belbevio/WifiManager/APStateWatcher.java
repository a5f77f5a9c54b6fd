/*
 * Keeps one APState in step with the platform's Wi-Fi broadcasts and reports each change to a
 * single listener. register subscribes to the Wi-Fi actions and then reads the current state
 * directly, after which onReceive updates the shared APState in place for each broadcast and calls
 * the listener with that same object. Adapter on/off changes are applied here directly. Network
 * and supplicant changes are re-derived through APState.initFromDetailedState, and RSSI changes
 * only touch the level. Any state other than not connected drops a pending expected scan.
 */
package org.belbevio.WifiManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class APStateWatcher extends BroadcastReceiver {
	private static final String TAG = "APStateWatcher";

	/**
	 * Action string not declared as a public WifiManager constant, so it is spelled out here.
	 */
	public static final String LINK_CONFIGURATION_CHANGED_ACTION = "android.net.wifi.LINK_CONFIGURATION_CHANGED";

	public static interface Listener {
		void onUpdateWifiState(APState state);
		void onExpectedScanCleared();
		void onReloadNetworks();
	}

	private final WifiManager mWifiManager;
	private final APState mState;
	/**
	 * Only one listener is kept; addListener replaces any earlier one.
	 */
	private Listener mListener;

	public APStateWatcher(Context context) {
		mWifiManager = WifiUtils.getWifiManager(context);
		mState = new APState();
	}

	public void addListener(Listener l) {
		mListener = l;
	}

	/**
	 * Clears the listener slot whatever listener is passed in.
	 */
	public void removeListener(Listener l) {
		mListener = null;
	}

	/**
	 * The listener hears about the clear only when an expectation was actually pending.
	 */
	public void clearExpectedScan() {
		if (mState.clearExpectedScanImpl()) {
			if (mListener != null) {
				mListener.onExpectedScanCleared();
			}
		}
	}

	/**
	 * Returns the same instance this watcher keeps changing, not a snapshot.
	 */
	public APState getState() {
		return mState;
	}

	public void initFromMock(SampleNetworks sampleNetworks, Context context) {
		mState.initFromMock(sampleNetworks);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// In mock mode, all events are ignored
		if (SampleNetworks.get() != null) {
			return;
		}

		// Sticky broadcasts replayed at registration are skipped, because register already seeds
		// the state with a direct read.
		if (isInitialStickyBroadcast()) {
			return;
		}

		final String action = intent.getAction();
		if (action == null) {
			return;
		}

		// Saved before any branch runs, so listeners can compare the old and new codes.
		mState.prevState = mState.state;

		if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
			final int wslast = mState.state;
			final int wsnext = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
					WifiManager.WIFI_STATE_DISABLED);

			CrashLogger.logInfo(TAG, "() WifiManager.WIFI_STATE_CHANGED_ACTION, state = %d, mState = %s",
					Integer.valueOf(wsnext),
					mState);

			switch (wsnext) {
			case WifiManager.WIFI_STATE_ENABLING:
				mState.state = APState.WIFI_ENABLING;
				break;

			case WifiManager.WIFI_STATE_ENABLED:
				// A repeated ENABLED report only moves ENABLING to not connected; any later
				// connection state is left alone.
				if (wslast == APState.WIFI_ENABLING) {
					mState.state = APState.AP_NOT_CONNECTED;
				}
				break;

			case WifiManager.WIFI_STATE_DISABLING:
				mState.state = APState.WIFI_DISABLING;
				mState.ssid = null;
				mState.bss = null;
				break;

			case WifiManager.WIFI_STATE_DISABLED:
				mState.state = APState.WIFI_DISABLED;
				mState.ssid = null;
				mState.bss = null;
				break;

			// An unknown adapter state keeps the previous code.
			case WifiManager.WIFI_STATE_UNKNOWN:
				break;
			}
		} else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
			NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
			NetworkInfo.State state = networkInfo.getState();
			NetworkInfo.DetailedState det = networkInfo.getDetailedState();

			CrashLogger.logInfo(TAG, "() WifiManager.NETWORK_STATE_CHANGED_ACTION, state = %s, detailedState = %s, mState = %s",
					state,
					det,
					mState);

			// Detail is read from the current connection info; the NetworkInfo from the intent
			// only supplies the detailed state.
			WifiInfo wi = mWifiManager.getConnectionInfo();

			mState.initFromDetailedState(wi, det);

		} else if (action.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {
			// 0 is the default when the broadcast carries no error.
			int supplError = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, 0);

			// On an authentication error, identity fields are copied only when the connection info
			// supplies a non-empty or non-negative value, so the failing network stays
			// identifiable for isCurrent by network id.
			if (supplError == WifiManager.ERROR_AUTHENTICATING) {
				WifiInfo wi = mWifiManager.getConnectionInfo();

				if (wi != null) {
					String wiSsid = wi.getSSID();
					if (wiSsid != null && wiSsid.length() != 0) {
						mState.ssid = WifiUtils.stripQuotes(wiSsid);
					}

					String wiBss = wi.getBSSID();
					if (wiBss != null && wiBss.length() != 0) {
						mState.bss = wiBss;
					}

					int wiNetId = wi.getNetworkId();
					if (wiNetId >= 0) {
						mState.network_id = wiNetId;
					}
				}

				mState.state = APState.AP_AUTH_ERROR;
			}
			else {
				SupplicantState supplState = 
						intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
				NetworkInfo.DetailedState det = WifiInfo.getDetailedStateOf(supplState);

				CrashLogger.logInfo(TAG, "() SUPPLICANT_STATE_CHANGED_ACTION, detailedState = %s, supplState = %s, mState = %s",
						det,
						supplState,
						mState);

				WifiInfo wi = mWifiManager.getConnectionInfo();
				
				mState.initFromDetailedState(wi, det);
			}
		} else if (action.equals(WifiManager.RSSI_CHANGED_ACTION)) {
			// -1 is the default when the extra is missing; it is ignored along with -127 and -200.
			int level = intent.getIntExtra(WifiManager.EXTRA_NEW_RSSI, -1);
			if (level != -1 && level != -127 && level != -200) {
				// Invalid values are ignored
				mState.level = level;
			}
		} else if (action.equals(WifiManager.NETWORK_IDS_CHANGED_ACTION)
				|| action.equals(LINK_CONFIGURATION_CHANGED_ACTION)) {
			// These actions change no state; they only ask the listener to reload configured
			// networks.
			if (mListener != null) {
				mListener.onReloadNetworks();
			}
		}

		//
		// Validate the AP state

		if (mState.state != APState.AP_NOT_CONNECTED) {
			// Any state other than AP_NOT_CONNECTED, including an auth error, ends a pending
			// expected scan.
			clearExpectedScan();
		}

		// Called after every accepted broadcast, even when nothing changed.
		if (mListener != null) {
			mListener.onUpdateWifiState(mState);
		}
	}

	public void setExpectedScan(int netId, String ssid) {
		mState.setExpectedScanImpl(netId, ssid);
	}

	/**
	 * The receiver is registered before the direct read, so a change that happens in between still
	 * arrives as a broadcast.
	 */
	public void register(Context context) {
		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
		filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		filter.addAction(WifiManager.RSSI_CHANGED_ACTION);
		filter.addAction(WifiManager.NETWORK_IDS_CHANGED_ACTION);
		filter.addAction(LINK_CONFIGURATION_CHANGED_ACTION);

		context.registerReceiver(this, filter);

		mState.prevState = -1;
		mState.initCurrentState(mWifiManager);
	}

	public void unregister(Context context) {
		context.unregisterReceiver(this);
	}
}
