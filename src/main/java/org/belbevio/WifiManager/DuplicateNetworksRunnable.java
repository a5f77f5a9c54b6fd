/*
 * A Runnable that calls the activity's showHasDuplicateNetworks whenever it runs.
 */
package org.belbevio.WifiManager;

final class DuplicateNetworksRunnable implements Runnable {
    private final WifiControlActivity activity;

    DuplicateNetworksRunnable(WifiControlActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        this.activity.showHasDuplicateNetworks();
    }
}
