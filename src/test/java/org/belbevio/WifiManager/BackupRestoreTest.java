/*
 * Tests the backup screen and the main-menu entry that leads to it, under Robolectric with
 * AsyncTask work run at once. Tests write option and priority state directly, back it up to a file
 * on external storage, change the state, then restore from a new screen instance and compare.
 * Priorities are written and read back in the list screen's stored layout, so restored order and
 * levels compare as text. A truncated file in the downloads folder checks that a failed restore
 * reports an error and leaves priorities as they were.
 */
package org.belbevio.WifiManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.backup.BackupManager;
import android.content.Context;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.belbevio.WifiManager.best.BestNetworkSwitcher;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Backup/Restore: the menu's premium gate, a backup written and read back, a damaged file. */
@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {
	private final Context context = WifiHost.context();

	@Before
	public void setUp() {
		WifiHost.freshProcess();
		// The tasks' background work runs at once; their results still go through the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@Test
	public void menuLeadsUnpaidToPurchaseAndPremiumToBackup() {
		// Unpaid, the menu item opens the purchase screen; after a purchase state is saved, a
		// newly launched activity opens the backup screen instead.
		WifiControlActivity main = WifiHost.launch().get();
		assertEquals(ZBillingActivityV3.class.getName(), clickBackupMenu(main));

		APList.savePurchaseState(context, "premium", 0);
		main = WifiHost.launch().get();
		assertEquals(BackupRestoreActivity.class.getName(), clickBackupMenu(main));
	}

	@Test
	public void backupIsReadBackMergingOptionsAndReplacingPriorities() throws Exception {
		AdvancedOptions options = AdvancedOptions.getInstance(context);
		options.setSsidDescription("HomeNet", "Home");
		options.setBssidIcon("00:1a:2b:3c:4d:02", 3);
		setPriorities("HomeNet", -60, "Office", -70);

		Activity screen = Robolectric.setupActivity(BackupRestoreActivity.class);
		// Before any backup exists, restore is disabled and the message reports that no file was
		// found.
		assertFalse(screen.findViewById(R.id.backup_button_restore).isEnabled());
		assertEquals(context.getString(R.string.backup_msg_no_file), text(screen, R.id.backup_message_basic));
		click(screen, R.id.backup_button_backup);
		File file = new File(Environment.getExternalStorageDirectory(),
				"backup/WiFiManager/WiFiManager.settings.backup");
		assertTrue(file.exists());
		assertEquals(context.getString(R.string.backup_msg_backup_done), text(screen, R.id.backup_message_basic));
		assertEquals(file.getAbsolutePath(), text(screen, R.id.backup_message_file_name));

		// Changes made after the backup: the description is altered, the icon is cleared and the
		// priority list is replaced by Cafe alone.
		options.setSsidDescription("HomeNet", "Mine");
		options.setBssidIcon("00:1a:2b:3c:4d:02", -1);
		setPriorities("Cafe", -50);
		// Starts collecting local broadcasts of the restore action before restoring, so the one
		// the restore sends is caught.
		List<String> restored = WifiHost.localBroadcasts("actionAdvancedRestored");

		screen = Robolectric.setupActivity(BackupRestoreActivity.class);
		assertTrue(screen.findViewById(R.id.backup_button_restore).isEnabled());
		click(screen, R.id.backup_button_restore);
		assertEquals(context.getString(R.string.backup_msg_restore_done), text(screen, R.id.backup_message_basic));
		// The description set after the backup survives as Mine, while the icon cleared to -1
		// comes back as 3, so options are merged. The priority list, by contrast, is replaced
		// whole and Cafe is dropped.
		assertEquals("Mine", options.lookup("HomeNet", null).displayName);
		assertEquals(3, options.lookup(null, "00:1a:2b:3c:4d:02").iconIndex);
		assertEquals("[HomeNet -60, Office -70]", priorities());
		assertEquals("[actionAdvancedRestored]", restored.toString());
		// The restore also notifies the backup manager exactly once that data changed.
		assertEquals(1, shadowOf(new BackupManager(context)).getDataChangedCount());
	}

	@Test
	public void damagedFileInDownloadsIsRefusedWithItsError() throws Exception {
		setPriorities("HomeNet", -60);
		File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
				"WiFiManager.settings.backup");
		file.getParentFile().mkdirs();
		// A backup cut off partway, so reading it must fail.
		Files.write(file.toPath(), "<Backup Version=\"1\"><BestNetworkSwitcher".getBytes(StandardCharsets.UTF_8));

		Activity screen = Robolectric.setupActivity(BackupRestoreActivity.class);
		// With no file in the backup folder, the screen offers the one in downloads.
		assertEquals(file.getAbsolutePath(), text(screen, R.id.backup_message_file_name));
		click(screen, R.id.backup_button_restore);
		assertTrue(text(screen, R.id.backup_message_basic).startsWith("Error: "));
		// On failure the file-name line is hidden and the stored priorities stay untouched.
		assertEquals(View.GONE, screen.findViewById(R.id.backup_message_file_name).getVisibility());
		assertEquals("[HomeNet -60]", priorities());
	}

	private static String clickBackupMenu(Activity main) {
		shadowOf(main).clickMenuItem(R.id.menu_backup_restore);
		return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
	}

	/**
	 * Settles after each click so results posted back to the main looper are shown before any text
	 * is read.
	 */
	private static void click(Activity screen, int id) {
		screen.findViewById(id).performClick();
		WifiHost.settle();
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** The priority list as the list screen stores it: count, then name and level per entry. */
	private void setPriorities(Object... entries) {
		android.content.SharedPreferences.Editor editor =
				context.getSharedPreferences("BestNetworkSwitcher", Context.MODE_PRIVATE).edit().clear();
		// Entries come in name and level pairs. For example, (HomeNet, -60, Office, -70) writes
		// bestNetwork_0_name HomeNet, bestNetwork_0_level -60, the same for index 1, and a count
		// of 2. clear() runs first so a shorter list leaves no stale entries.
		for (int i = 0; i < entries.length / 2; i++) {
			editor.putString("bestNetwork_" + i + "_name", (String) entries[2 * i]);
			editor.putInt("bestNetwork_" + i + "_level", (Integer) entries[2 * i + 1]);
		}
		// commit writes synchronously, so the next read sees the new list.
		editor.putInt("bestNetworkPriorityCount", entries.length / 2).commit();
	}

	/**
	 * Renders the list as "[ssid level, ...]", for example [HomeNet -60, Office -70].
	 */
	private String priorities() {
		List<String> list = new ArrayList<String>();
		for (BestNetworkSwitcher.PriorityEntry entry : BestNetworkSwitcher.getPriorityList(context)) {
			list.add(entry.ssid + " " + entry.level);
		}
		return list.toString();
	}
}
