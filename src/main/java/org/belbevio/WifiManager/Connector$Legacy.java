package org.belbevio.WifiManager;

/*
 * Legacy connector: enables the network and saves the configuration,
 * used below API 11 unless the priority connector is requested.
 */
final class Connector$Legacy extends Connector$PreHoneycomb {
	Connector$Legacy(ConnectorCallbacks callbacks) {
		super(callbacks);
	}
	
	@Override
	public final boolean connect(int networkId, String ssid) {
		// Passing true to enableNetwork disables all other networks. The change is then persisted
		// with saveConfiguration.
		if (mWfm.enableNetwork(networkId, true)) {
			mWfm.saveConfiguration();
	        mCallbacks.connectorStartScan(ssid, 3000);
	        return true;
		}
		
		return false;
	}
	
	@Override
	public final boolean disconnect(int networkId) {
		// Unlike the priority connector, the other networks are not re-enabled here.
		if (mWfm.disableNetwork(networkId)) {
			mWfm.saveConfiguration();
			return true;
		}
		
		return false;
	}
	
	@Override
	public final boolean forget(APList$Item item) {
		if (mWfm.removeNetwork(item.networkId)) {
			mWfm.saveConfiguration();
			return true;
		}
		
		return false;
	}
	
	@Override
	public final void destroy() {
	}
}
