/*
 * Base for connectors that can also store a WifiConfiguration, by adding saveNetwork to
 * NetworkConnector.
 */
package org.belbevio.WifiManager;

import android.net.wifi.WifiConfiguration;

abstract class ConnectorWithSave extends NetworkConnector {
	ConnectorWithSave(NetworkConnector.ConnectorCallbacks callbacks) {
		super(callbacks);
	}

	public abstract boolean saveNetwork(WifiConfiguration config);
}
