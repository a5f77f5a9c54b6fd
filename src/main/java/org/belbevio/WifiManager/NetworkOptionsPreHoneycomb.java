/*
 * Variant in which neither the IP address nor the proxy can be changed: capability checks and
 * setters all return false, getters return null, and the apply methods do nothing.
 */
package org.belbevio.WifiManager;

import android.net.wifi.WifiConfiguration;

class NetworkOptionsPreHoneycomb extends NetworkOptions {
    NetworkOptionsPreHoneycomb(NetworkConnector connector) {
        super(connector);
    }

    @Override
    public void applyIPAddress(APList.Item item, IPAddress ip) {
    }

    @Override
    public void applyProxyConfig(APList.Item item, ProxyConfig proxy) {
    }

    @Override
    public boolean canSetIPAddress(APList.Item item) {
        // Returning false here, and in canSetProxy, marks the settings as not editable for every
        // item, known or not.
        return false;
    }

    @Override
    public boolean canSetProxy(APList.Item item) {
        return false;
    }

    @Override
    public boolean setIPAddress(WifiConfiguration config, IPAddress ip) {
        return false;
    }

    @Override
    public boolean setIPAddress(APList.Item item, IPAddress ip) {
        return false;
    }

    @Override
    public boolean setProxyConfig(WifiConfiguration config, ProxyConfig proxy) {
        return false;
    }

    @Override
    public boolean setProxyConfig(APList.Item item, ProxyConfig proxy) {
        return false;
    }

    @Override
    public IPAddress getIPAddress(APList.Item item) {
        // Null rather than IPAddress.DYNAMIC, the same value the Lollipop variant returns for an
        // unknown network.
        return null;
    }

    @Override
    public ProxyConfig getProxyConfig(APList.Item item) {
        return null;
    }
}
