package org.belbevio.WifiManager.util;

import android.os.Environment;

import java.io.File;

/**
 * Debug mode is on when a marker file exists in the root of the external storage.
 * The check is done once and the result is cached.
 */
public class DebugSettings {
	
	private static final Object gLock = new Object();
	
	private static final String DEBUG_FILE_NAME = "kmanWifiManager-debug.txt";
	
	private static boolean gChecked;
	private static boolean gResult;
	
	public static boolean isDebugVersion() {
		synchronized (gLock) {
			if (!gChecked) {
				// Set before the check, so a null or missing storage directory caches false and
				// the file is never probed again.
				gChecked = true;

            	File ext = Environment.getExternalStorageDirectory();
            	if (ext != null) {
            		File test = new File(ext, DEBUG_FILE_NAME);
            		gResult = test.exists();
            	}
			}
        	
			return gResult;
		}
	}

}
