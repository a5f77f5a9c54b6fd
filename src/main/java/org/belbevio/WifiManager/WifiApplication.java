/*
 * Starts crash logging when the application process is created.
 */
package org.belbevio.WifiManager;

import android.app.Application;

public class WifiApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		
		CrashLogger.init(this);
	}
}
