/*
 * Callback for reporting numeric progress states and then completion.
 */
package org.belbevio.WifiManager;

public interface ProgressListener {
	public void onProgress(int state);
	public void onFinished();
}
