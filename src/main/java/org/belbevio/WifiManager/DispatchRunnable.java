/*
 * Captures the arguments of a ScanTask.deliverResults call so the call can run later, on whatever
 * thread runs this Runnable.
 */
package org.belbevio.WifiManager;

import android.os.Handler;

import java.util.List;

final class DispatchRunnable implements Runnable
{
	private final ScanTask scanner;
	private final boolean force;
	/**
	 * A raw List, passed through unchanged to deliverResults.
	 */
	private final List networks;
	private final ScanTask.ScanCallback callback;
	private final Handler handler;

	DispatchRunnable(ScanTask scanner, boolean force, List networks, ScanTask.ScanCallback callback, Handler handler)
	{
		this.scanner = scanner;
		this.force = force;
		this.networks = networks;
		this.callback = callback;
		this.handler = handler;
	}

	@Override
	public void run()
	{
		this.scanner.deliverResults(this.force, this.networks, this.callback, this.handler);
	}
}
