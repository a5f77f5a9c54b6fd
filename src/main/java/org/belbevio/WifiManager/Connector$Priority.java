package org.belbevio.WifiManager;

import android.net.wifi.WifiConfiguration;
import android.util.Log;

import java.util.Collections;
import java.util.List;

/*
 * Priority connector: raises the priority of the network being
 * connected to above all other known networks, and renumbers the
 * others once the priority would exceed MAX_PRIORITY.
 */
final class Connector$Priority extends Connector$PreHoneycomb {
	private static final int MAX_PRIORITY = 100000;
	
	Connector$Priority(ConnectorCallbacks callbacks) {
		super(callbacks);
	}
	
	@Override
	public final boolean connect(int networkId, String ssid) {
		// The new priority is the highest among the other networks plus one. The target's own
		// priority is skipped, so repeated connects do not keep raising it. Example: others at 3
		// and 7, target at 9, gives 8.
		List<WifiConfiguration> networks = getKnownNetworks();
        int nextPriority = 0;
        boolean rc = false;
        
        for (WifiConfiguration config : networks) {
        	if (config.networkId != networkId) {
        		nextPriority = Math.max(nextPriority, config.priority);
        	}
        }
        
        nextPriority++;
        
        // Past 100000, the others are renumbered 1..n in comparator order and the target gets n+1.
        // Example: four others become 1 to 4, and the target gets 5.
        if (nextPriority > MAX_PRIORITY) {
        	nextPriority = enableAndRenumber(networks, networkId);
        }
        
        WifiConfiguration updateConfig = new WifiConfiguration();
        
        updateConfig.networkId = networkId;
        updateConfig.priority = nextPriority;
        
        mWfm.updateNetwork(updateConfig);
        Log.i("Connector", String.format("New priority for network [%s, %d] is %d",
        		ssid, networkId, nextPriority));
        mWfm.saveConfiguration();
        mCallbacks.connectorUpdateNetworks();
        
		// True disables all other networks. disconnect and forget re-enable them through
		// enableAll.
		if (mWfm.enableNetwork(networkId, true)) {
	        mCallbacks.connectorStartScan(ssid, 3000);
	        
	        ScanHelper.update();
	        rc = true;
		}
        
		return rc;
	}
	
	@Override
	public final boolean disconnect(int networkId) {
        if (mWfm.disableNetwork(networkId)) {
        	enableAll(getKnownNetworks(), networkId);
        	mWfm.saveConfiguration();
        	mCallbacks.connectorUpdateNetworks();
        	return true;
        }
        
        return false;
	}
	
	@Override
	public final boolean forget(APList$Item item) {
		if (mWfm.removeNetwork(item.networkId)) {
			enableAll(getKnownNetworks(), item.networkId);
			mWfm.saveConfiguration();
			mCallbacks.connectorUpdateNetworks();
			return true;
		}
		
		return false;
	}
	
	@Override
	public final void destroy() {
	}

	private int enableAndRenumber(List<WifiConfiguration> networks, int networkId) {
		// Sorts the given list in place, which may be the list held by the callbacks.
		Collections.sort(networks, new PriorityComparator(this));
		
		int count = 0;
		
		for (WifiConfiguration config : networks) {
			if (config.networkId != networkId) {
				WifiConfiguration update = new WifiConfiguration();
				update.networkId = config.networkId;
				// Pre-increment, so numbering starts at 1.
				update.priority = ++count;
				mWfm.updateNetwork(update);
			}
		}
		
		count++;
		return count;
	}
	
	private void enableAll(List<WifiConfiguration> networks, int networkId) {
		for (WifiConfiguration config : networks) {
			// Only networks not already ENABLED are touched. Passing false re-enables each one
			// without disabling the rest.
			if (config.networkId != networkId && config.status != WifiConfiguration.Status.ENABLED) {
				mWfm.enableNetwork(config.networkId, false);
			}
		}
	}
}
