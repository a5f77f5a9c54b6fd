/*
 * Makes one saved network preferred by giving it a priority above every other saved network, then
 * enables it with all others disabled. Disconnecting or forgetting a network re-enables the rest.
 * When the next priority would pass MAX_PRIORITY, existing priorities are first compacted by
 * renumberPriorities. Each change is followed by saveConfiguration and connectorUpdateNetworks.
 * Connecting from a WifiConfiguration is not supported and returns false.
 */
package org.belbevio.WifiManager;

import android.net.wifi.WifiConfiguration;

import java.util.Collections;
import java.util.List;

/*
 * This connector just sets the priority of the selected network to be the
 * largest, and turns off all the other saved ones.
 */
class ConnectorPriority extends NetworkConnector {
	private static final String TAG = "ConnectorPriority";
	
	private static final int MAX_PRIORITY = 100000;
	
	/**
	 * Orders by ascending priority; it is used to sort the list before renumbering.
	 */
	static final int comparePriority(WifiConfiguration item1, WifiConfiguration item2) {
		return item1.priority - item2.priority;
	}
	
	ConnectorPriority(NetworkConnector.ConnectorCallbacks callbacks) {
		super(callbacks);
	}

	@Override
	public void destroy() {
		// Nothing
	}
	
	/**
	 * Re-enables every listed network, except the given id, that is not already ENABLED. Passing
	 * false leaves the state of the other networks untouched.
	 */
	private void enableAll(List<WifiConfiguration> list, int except) {
		for (WifiConfiguration item : list) {
			if (item.networkId != except && item.status != WifiConfiguration.Status.ENABLED) {
				mWfm.enableNetwork(item.networkId, false);
			}
		}
	}
	
	/**
	 * Sorts the list in place, then assigns 1, 2, 3 and so on, in that order, to every network
	 * except the excepted one. For example, two other networks at 40 and 100002 become 1 and 2,
	 * and 3 is returned for the excepted network.
	 */
	private int renumberPriorities(List<WifiConfiguration> list, int except) {
		Collections.sort(list, ConnectorPriority::comparePriority);
		
		int priority = 0;
		
		for (WifiConfiguration item : list) {
			if (item.networkId != except) {
				WifiConfiguration update = new WifiConfiguration();
				update.networkId = item.networkId;
				update.priority = (++priority);
				mWfm.updateNetwork(update);
			}
		}
		
		return priority + 1;
	}
	
	@Override
	public boolean connect(WifiConfiguration config, String ssid) {
		return false;
	}

	@Override
	public boolean connect(int netId, String ssid) {
		List<WifiConfiguration> list = getKnownNetworks();
		
		int priority = 0;
		
		// The new priority is the highest priority among the other networks plus one; for example,
		// others at 5 and 12 give 13.
		for (WifiConfiguration item : list) {
			if (item.networkId != netId) {
				priority = Math.max(priority, item.priority);
			}
		}
		
		priority += 1;
		
		if (priority > MAX_PRIORITY) {
			priority = renumberPriorities(list, netId);
		}

		WifiConfiguration update = new WifiConfiguration();
		update.status = WifiConfiguration.Status.ENABLED;
		update.networkId = netId;
		update.priority = priority;
		mWfm.updateNetwork(update);
		
		CrashLogger.logInfo(TAG, "New priority for network [%s, %d] is %d", ssid, netId, priority);
		mWfm.saveConfiguration();
		
		mCallbacks.connectorUpdateNetworks();
		
		// Passing true disables all other networks, which disconnect and forget later undo through
		// enableAll.
		if (mWfm.enableNetwork(netId, true)) {
			mCallbacks.connectorStartScan(CONNECT_SCAN_TIMEOUT);
			mCallbacks.connectorSetScanState(netId, ssid);
			return true;
		}
		
		return false;
	}

	@Override
	public boolean disconnect(int netId) {
		if (mWfm.disableNetwork(netId)) {
			enableAll(getKnownNetworks(), netId);
			mWfm.saveConfiguration();
			
			mCallbacks.connectorUpdateNetworks();
			return true;
		}
		return false;
	}

	@Override
	public boolean disconnect(int netId, NetworkConnector.ScanStateListener callback) {
		// Same result as disconnect(int), additionally reported as onScanState(true, 0) on success
		// or (false, -1) on failure.
		if (callback == null) {
			return disconnect(netId);
		}
		
		if (disconnect(netId)) {
			callback.onScanState(true, 0);
			return true;
		}
		else {
			callback.onScanState(false, -1);
		}
		
		return false;
	}

	@Override
	public boolean forget(int netId) {
		if (mWfm.removeNetwork(netId)) {
			enableAll(getKnownNetworks(), netId);
			mWfm.saveConfiguration();

			mCallbacks.connectorUpdateNetworks();
			return true;
		}
		return false;
	}
}
