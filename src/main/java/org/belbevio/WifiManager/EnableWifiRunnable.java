/*
 * A Runnable that calls the activity's enableWifi each time it runs.
 */
package org.belbevio.WifiManager;

final class EnableWifiRunnable implements Runnable {
    private final WifiControlActivity activity;

    EnableWifiRunnable(WifiControlActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.enableWifi();
    }
}
