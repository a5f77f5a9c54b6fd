/*
 * Tells the Android backup service that app data changed, creating one shared BackupManager lazily
 * under a lock and calling dataChanged outside it.
 */
package org.belbevio.WifiManager.util;

import android.app.backup.BackupManager;
import android.content.Context;

public class BackupDataHelper {
	private static final Object gLock = new Object();
	private static BackupManager gBackup;

	public static void triggerDataChanged(Context context) {
		BackupManager bm; 
		
		synchronized (gLock) {
			if (gBackup == null) {
				context = context.getApplicationContext();
				gBackup = new BackupManager(context);
			}
			
			bm = gBackup;
		}
		
		bm.dataChanged();
	}
	
}
