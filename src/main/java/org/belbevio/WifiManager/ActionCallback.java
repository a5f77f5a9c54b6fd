/*
 * Contract for reporting whether an asynchronous action succeeded or failed.
 */
package org.belbevio.WifiManager;

public interface ActionCallback
{
	void onSuccess();
	void onFailure();
}
