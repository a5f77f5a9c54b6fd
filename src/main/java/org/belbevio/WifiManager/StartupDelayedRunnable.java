/*
 * A Runnable that calls the activity's onStartupDelayed each time it runs.
 */
package org.belbevio.WifiManager;

final class StartupDelayedRunnable implements Runnable {
    private final WifiControlActivity activity;

    StartupDelayedRunnable(WifiControlActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.onStartupDelayed();
    }
}
