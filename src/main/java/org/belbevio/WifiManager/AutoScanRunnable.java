/*
 * Runnable that calls the given activity's onNextAutoScan each time it is run.
 */
package org.belbevio.WifiManager;

final class AutoScanRunnable implements Runnable {
	private final WifiControlActivity activity;
	
	AutoScanRunnable(WifiControlActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void run() {
		activity.onNextAutoScan();
	}
}
