/*
 * Defers a ScanTask.deliverError call by storing the callback, error and result at construction
 * and forwarding them unchanged when run, on the thread that runs it.
 */
package org.belbevio.WifiManager;

final class ErrorRunnable implements Runnable
{
	private final ScanTask scanner;
	private final ScanTask.ScanCallback callback;
	private final ErrorInfo error;
	private final ScanResult2 result;

	ErrorRunnable(ScanTask scanner, ScanTask.ScanCallback callback, ErrorInfo error, ScanResult2 result)
	{
		this.scanner = scanner;
		this.callback = callback;
		this.error = error;
		this.result = result;
	}

	@Override
	public void run()
	{
		this.scanner.deliverError(this.callback, this.error, this.result);
	}
}
