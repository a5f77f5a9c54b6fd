package org.belbevio.WifiManager;

class ConnectorLegacy extends NetworkConnector {
	ConnectorLegacy(ConnectorCallbacks callbacks) {
		super(callbacks);
	}

	@Override
	public void destroy() {
	}

	@Override
	public boolean connect(int networkId, String ssidExpected) {
		boolean success = false;

		// The true argument disables all other networks. The configuration is saved and a scan
		// started only if the enable call succeeds.
		if (mWfm.enableNetwork(networkId, true)) {
			mWfm.saveConfiguration();
			mCallbacks.connectorStartScan(ssidExpected, 3000);
			success = true;
		}

		return success;
	}

	@Override
	public boolean disconnect(int networkId) {
		boolean success = false;

		// Nothing is saved when the disable call returns false.
		if (mWfm.disableNetwork(networkId)) {
			mWfm.saveConfiguration();
			success = true;
		}

		return success;
	}

	@Override
	public boolean forget(APList.Item item) {
		boolean success = false;

		if (mWfm.removeNetwork(item.networkId)) {
			mWfm.saveConfiguration();
			success = true;
		}

		return success;
	}
}
