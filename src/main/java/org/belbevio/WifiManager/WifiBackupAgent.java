/*
 * Backs up and restores two shared-preferences files through the platform backup agent helper,
 * each under its own helper key registered in onCreate. The nested helper wraps the stock
 * SharedPreferencesBackupHelper to log each backup and each restored entity. After the
 * AdvancedPrefs entity is restored, it also calls AdvancedOptions.onRestore.
 */
package org.belbevio.WifiManager;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataInputStream;
import android.app.backup.BackupDataOutput;
import android.app.backup.SharedPreferencesBackupHelper;
import android.content.Context;
import android.os.ParcelFileDescriptor;

import java.io.IOException;

public class WifiBackupAgent extends BackupAgentHelper {
    private static final String TAG = "WifiBackupAgent";

	private static class PrefsBackupHelper extends SharedPreferencesBackupHelper {
		final Context context;
		final String helperKey;
		
		PrefsBackupHelper(String helperKey, Context context, String prefsName) {
			super(context, prefsName);
			this.context = context;
			this.helperKey = helperKey;
		}

		/**
		 * The agent itself is passed as the Context, so the named preferences file is opened
		 * through the agent.
		 */
		static void register(String helperKey, BackupAgentHelper agentHelper, String prefsName) {
			agentHelper.addHelper(helperKey, new PrefsBackupHelper(helperKey, agentHelper, prefsName));
		}

        @Override
        public void performBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState) {
            CrashLogger.logInfo(TAG, "performBackup %s", helperKey);
            super.performBackup(oldState, data, newState);
            CrashLogger.logInfo(TAG, "performBackup %s done", helperKey);
        }

		@Override
		public void restoreEntity(BackupDataInputStream data) {
			String key = data.getKey();
            CrashLogger.logInfo(TAG, "restoreEntity %s : %s", helperKey, key);
			super.restoreEntity(data);
			CrashLogger.logInfo(TAG, "restoreEntity %s : %s done", helperKey, key);

			// The entity key is the preferences file name, so this matches only the file
			// registered under advanced_prefs. It runs after super.restoreEntity has written the
			// restored values.
			if (key != null && key.equals("AdvancedPrefs")) {
				AdvancedOptions.onRestore(context);
			}
		}
	}
	
	@Override
	public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState) throws IOException {
		CrashLogger.logInfo(TAG, "onBackup");
		super.onBackup(oldState, data, newState);
	}
	
	@Override
	public void onCreate() {
		// Helper keys and file names must stay stable, because restore matches stored data to
		// helpers by key.
		PrefsBackupHelper.register("advanced_prefs", this, "AdvancedPrefs");
		PrefsBackupHelper.register("priority_networks", this, "BestNetworkSwitcher");
	}

	@Override
	public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState) throws IOException {
		CrashLogger.logInfo(TAG, "onRestore");
		super.onRestore(data, appVersionCode, newState);
	}
}
