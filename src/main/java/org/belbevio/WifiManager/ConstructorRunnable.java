package org.belbevio.WifiManager;

/**
 * Runs the activity callback on whichever thread executes this runnable.
 */
final class ConstructorRunnable implements Runnable {
    private final WifiControlActivity activity;

    ConstructorRunnable(WifiControlActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.onStartupDelayed();
    }
}
