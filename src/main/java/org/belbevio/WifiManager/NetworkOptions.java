/*
 * Picks the platform-specific strategy for reading and writing a saved Wi-Fi network's static IP
 * and proxy settings. Subclasses get the connector and copy its context and WifiManager. Each
 * setting has paired operations: one form takes a list Item and one acts on a WifiConfiguration.
 * factory chooses the subclass from the running API level.
 */
package org.belbevio.WifiManager;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;

import org.belbevio.WifiManager.APList.Item;

public abstract class NetworkOptions {
    private static final String TAG = "NetworkOptions";

    protected NetworkConnector mConnector;
    protected Context mContext;
    protected WifiManager mWfm;

    public abstract void applyIPAddress(Item item, IPAddress address);
    public abstract void applyProxyConfig(Item item, ProxyConfig config);
    public abstract boolean canSetIPAddress(Item item);
    public abstract boolean canSetProxy(Item item);
    public abstract IPAddress getIPAddress(Item item);
    public abstract ProxyConfig getProxyConfig(Item item);
    public abstract boolean setIPAddress(Item item, IPAddress addr);
    public abstract boolean setIPAddress(WifiConfiguration cfg, IPAddress addr);
    public abstract boolean setProxyConfig(Item item, ProxyConfig proxy);
    public abstract boolean setProxyConfig(WifiConfiguration cfg, ProxyConfig proxy);
    
    protected NetworkOptions(NetworkConnector connector) {
        mConnector = connector;
        mContext = connector.mContext;
        mWfm = connector.mWfm;
    }

    /**
     * On API 21 and up only the Lollipop variant is tried, and below that only the Honeycomb one.
     * Any exception from either constructor is logged and leaves options null, so the
     * pre-Honeycomb variant is the fallback in both cases. A Lollipop failure never falls through
     * to Honeycomb.
     */
    public static NetworkOptions factory(NetworkConnector connector) {
        NetworkOptions options = null;
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                options = new NetworkOptionsLollipop(connector);
            }
            catch (Exception x) {
                CrashLogger.logWarning(TAG, "Can't get API21+ methods, falling back on API5", x);
            }
        }
        else {
            try {
                options = new NetworkOptionsHoneycomb(connector);
            }
            catch (Exception x) {
                CrashLogger.logWarning(TAG, "Can't get API11+ methods, falling back on API5", x);
            }
        }
        
        if (options == null) {
            options = new NetworkOptionsPreHoneycomb(connector);
        }
        
        return options;
    }
}
