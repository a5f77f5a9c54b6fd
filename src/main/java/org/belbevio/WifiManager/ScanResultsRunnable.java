/*
 * Runnable that calls the given activity's getScanResultsAfterEnabling each time it is run,
 * keeping a strong reference to that activity.
 */
package org.belbevio.WifiManager;

final class ScanResultsRunnable implements Runnable {
	private final WifiControlActivity activity;
	
	ScanResultsRunnable(WifiControlActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void run() {
		activity.getScanResultsAfterEnabling();
	}
	
}
