/*
 * Base class for objects that connect, disconnect and forget saved Wi-Fi networks through
 * WifiManager, leaving the platform details to subclasses. factory picks the implementation. The
 * constructor captures WifiManager and Context from the ConnectorCallbacks. connectWithBssid
 * builds on the abstract connect overloads to pin a connection to one BSSID when asked.
 */
package org.belbevio.WifiManager;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import java.util.List;

public abstract class NetworkConnector {
    private static final String TAG = "Connector";

    protected static final int CONNECT_SCAN_TIMEOUT = 3000;

    public interface ConnectorCallbacks {
        Context connectorGetContext();
        WifiManager connectorGetWifiManager();

        void connectorStartScan(int delay);
        void connectorSetScanState(int networkId, String ssid);
        void connectorUpdateNetworks();
    }

    public interface ScanStateListener {
        void onScanState(boolean startScan, int delay);
    }

    protected final ConnectorCallbacks mCallbacks;
    protected final WifiManager mWfm;
    protected final Context mContext;
    protected final NetworkOptions mOptions;

    protected NetworkConnector(ConnectorCallbacks callbacks) {
        mCallbacks = callbacks;
        mWfm = callbacks.connectorGetWifiManager();
        mContext = callbacks.connectorGetContext();
        // This runs before the subclass constructor body, so the options factory sees a connector
        // whose subclass fields are not yet set.
        mOptions = NetworkOptions.factory(this);
    }

    public static NetworkConnector factory(ConnectorCallbacks callbacks) {
        NetworkConnector r = null;

        // Any exception while building the API 16 connector falls back to ConnectorPriority, so
        // factory always returns a connector.
        try {
            r = new ConnectorJellyBean(callbacks);
        }
        catch (Exception x) {
            /*
             * We just swallow everything, no matter what
             */
            CrashLogger.logWarning(TAG, "Can't get API16 methods", x);
        }

        if (r == null) {
            r = new ConnectorPriority(callbacks);
        }

        return r;
    }

    public abstract void destroy();

    public abstract boolean connect(int netId, String ssid);
    public abstract boolean connect(WifiConfiguration apConfig, String ssid);

    public abstract boolean disconnect(int netId, ScanStateListener listener);
    public abstract boolean disconnect(int netId);

    public abstract boolean forget(int netId);

    protected List<WifiConfiguration> getKnownNetworks() {
        return mWfm.getConfiguredNetworks();
    }

    public boolean connectWithBssid(int netId, String knownBssid, boolean hideBssid,
                                    String ssid, String bssid) {
        CrashLogger.logInfo(TAG, "connectWithBssid: %d, %s, %b, %s, %s",
                netId, knownBssid, hideBssid, ssid, bssid);

        // "any" means no BSSID, but only when no known BSSID is given.
        if (knownBssid == null && bssid != null && bssid.equalsIgnoreCase("any")) {
            bssid = null;
        }

        if (!hideBssid && !TextUtils.isEmpty(bssid)) {
            CrashLogger.logInfo(TAG, "connectWithBssid: connecting %d with bssid %s", netId, bssid);

            WifiConfiguration apConfig = new WifiConfiguration();

            apConfig.networkId = netId;
            apConfig.BSSID = bssid;

            // First tries connecting with a configuration that carries only the network id and
            // BSSID. If that fails, it stores the BSSID on the network and connects by id.
            if (connect(apConfig, ssid)) {
                return true;
            }

            int newNetId = mWfm.updateNetwork(apConfig);

            if (newNetId >= 0) {
                // A changed id means the saved network list changed, so the caller is asked to
                // refresh before connecting with the new id.
                if (newNetId != netId) {
                    mCallbacks.connectorUpdateNetworks();
                }
                return connect(newNetId, ssid);
            }
        }

        // Also reached when updateNetwork returns a negative id, which drops the BSSID and
        // connects by id alone.
        CrashLogger.logInfo(TAG, "connectWithBssid: connecting %d with no bssid update", netId);

        return connect(netId, ssid);
    }

    public NetworkOptions getNetworkOptions() {
        return mOptions;
    }
}
