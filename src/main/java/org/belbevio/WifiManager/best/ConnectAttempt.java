package org.belbevio.WifiManager.best;

import org.belbevio.WifiManager.APList.Item;
import org.belbevio.WifiManager.NetworkConnector;

/**
 * Connects to the chosen network once the disconnect (or nothing, when none was needed) is done.
 */
final class ConnectAttempt implements NetworkConnector.ScanStateListener {
	private final NetworkConnector connector;
	private final Item item;
	private final String newBssid;

	ConnectAttempt(NetworkConnector connector, Item item, String newBssid) {
		this.connector = connector;
		this.item = item;
		this.newBssid = newBssid;
	}

	@Override
	public void onScanState(boolean startScan, int delay) {
		BestNetworkSwitcher.connectNetwork(this.connector, this.item, this.newBssid, startScan, delay);
	}
}
