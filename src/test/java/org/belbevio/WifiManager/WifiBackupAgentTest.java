/*
 * Checks the app against the platform backup. WifiBackupAgent's restore reloads AdvancedOptions
 * when the advanced prefs entry comes back. Pausing the main screen after an option changes asks
 * BackupManager for a backup only for a premium user.
 */
package org.belbevio.WifiManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.backup.BackupManager;
import android.content.Context;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.BackupDataEntity;
import org.robolectric.shadows.BackupDataInputBuilder;

/** The platform's backup: the agent's restore reloads the options; changes ask for a backup. */
@RunWith(RobolectricTestRunner.class)
public class WifiBackupAgentTest {
	private final Context context = WifiHost.context();

	@Before
	public void setUp() {
		WifiHost.freshProcess();
	}

	@Test
	public void restoredAdvancedPrefsReplaceTheLoadedOptions() throws Exception {
		AdvancedOptions options = AdvancedOptions.getInstance(context);
		options.setSsidDescription("HomeNet", "Home");
		// Saving first means the loaded options hold HomeNet, which the restored file must
		// replace.
		options.save();
		// What the transport writes back: the other device's "AdvancedPrefs" file.
		context.getSharedPreferences("AdvancedPrefs", Context.MODE_PRIVATE).edit().clear()
				.putInt("AdvFileFormat", 1).putInt("AdvOptCount", 1)
				.putString("ssid0", "Office").putString("desc0", "Work").putInt("icon0", 1).commit();
		// Records each local broadcast with that action, so the list shows when the reload was
		// announced.
		List<String> restored = WifiHost.localBroadcasts("actionAdvancedRestored");

		WifiBackupAgent agent = Robolectric.buildBackupAgent(WifiBackupAgent.class).create().get();
		// A restore of the priority networks entry leaves the advanced options alone and announces
		// nothing.
		restore(agent, "priority_networks:BestNetworkSwitcher");
		assertEquals("[]", restored.toString());
		restore(agent, "advanced_prefs:AdvancedPrefs");
		WifiHost.settle();
		assertEquals("[actionAdvancedRestored]", restored.toString());
		// The options object loaded before the restore now gives Office's description and no
		// longer knows HomeNet.
		assertEquals("Work", options.lookup("Office", null).displayName);
		assertNull(options.lookup("HomeNet", null));
	}

	@Test
	public void changedOptionsAskForABackupOnlyWhenPremium() {
		ActivityController<WifiControlActivity> main = WifiHost.launch();
		AdvancedOptions.getInstance(context).setSsidDescription("HomeNet", "Home");
		main.pause();
		// For an unpaid user the pause does not call dataChanged.
		assertEquals(0, shadowOf(new BackupManager(context)).getDataChangedCount());

		APList.savePurchaseState(context, "premium", 0);
		main = WifiHost.launch();
		AdvancedOptions.getInstance(context).setSsidDescription("HomeNet", "Work");
		main.pause();
		// After the purchase is saved and the screen is launched again, the pause makes exactly
		// one dataChanged call.
		assertEquals(1, shadowOf(new BackupManager(context)).getDataChangedCount());
	}

	/**
	 * Feeds the agent a one-entity backup stream for the key, with "-" as data, app version 1 and
	 * a new temporary state file.
	 */
	private void restore(WifiBackupAgent agent, String key) throws Exception {
		File state = File.createTempFile("state", null, context.getCacheDir());
		agent.onRestore(BackupDataInputBuilder.newBuilder().addEntity(BackupDataEntity.create(key, "-")).build(),
				1, ParcelFileDescriptor.open(state, ParcelFileDescriptor.MODE_READ_WRITE));
	}
}
