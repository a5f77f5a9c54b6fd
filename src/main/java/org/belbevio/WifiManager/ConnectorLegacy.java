/*
 * Connects, disconnects and forgets networks by network id through the inherited mWfm, calling
 * saveConfiguration only after the requested operation returns true.
 */
package org.belbevio.WifiManager;

import android.net.wifi.WifiConfiguration;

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

		// After the network is enabled, a scan is requested and the expected network is recorded
		// through the callbacks; the result reflects only the enable step.
		if (mWfm.enableNetwork(networkId, true)) {
			mWfm.saveConfiguration();
			mCallbacks.connectorStartScan(CONNECT_SCAN_TIMEOUT);
			mCallbacks.connectorSetScanState(networkId, ssidExpected);
			success = true;
		}

		return success;
	}

	@Override
	public boolean connect(WifiConfiguration config, String ssidExpected) {
		// Returns false without touching mWfm.
		return false;
	}

	@Override
	public boolean disconnect(int networkId, ScanStateListener listener) {
		boolean success = disconnect(networkId);
		// The listener is called before returning, with 0 on success and -1 on failure.
		listener.onScanState(success, success ? 0 : -1);
		return success;
	}

	@Override
	public boolean disconnect(int networkId) {
		boolean success = false;

		if (mWfm.disableNetwork(networkId)) {
			mWfm.saveConfiguration();
			success = true;
		}

		return success;
	}

	@Override
	public boolean forget(int networkId) {
		boolean success = false;

		if (mWfm.removeNetwork(networkId)) {
			mWfm.saveConfiguration();
			success = true;
		}

		return success;
	}
}
