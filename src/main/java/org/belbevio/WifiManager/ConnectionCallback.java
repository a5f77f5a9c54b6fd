/*
 * Takes the scan-state result, whether it worked and the network id, and passes it with the stored
 * connector, list item, SSID and context to WifiControlActivity.connectWithFeedback.
 */
package org.belbevio.WifiManager;

import android.content.Context;

final class ConnectionCallback implements NetworkConnector.ScanStateListener {
    private final NetworkConnector connector;
    private final APList.Item item;
    private final String ssid;
    private final Context context;

    ConnectionCallback(NetworkConnector connector, APList.Item item, String ssid, Context context) {
        this.connector = connector;
        this.item = item;
        this.ssid = ssid;
        this.context = context;
    }

    @Override
    public void onScanState(boolean worked, int networkId) {
        WifiControlActivity.connectWithFeedback(this.connector, this.item, this.ssid, this.context, worked, networkId);
    }
}
