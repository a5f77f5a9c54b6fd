/*
 * Checks that turning on the debug log preference sends both logged lines and uncaught exceptions
 * to log-WifiManager.txt on external storage. It also checks that the reset preference deletes
 * that file and then disables itself.
 */
package org.belbevio.WifiManager;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.Preference;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The debug log: the setting sends log lines and crashes to the file, reset deletes it. */
@RunWith(RobolectricTestRunner.class)
public class DebugLogTest {
	@Test
	public void settingWritesTheLogFileAndResetDeletesIt() throws Exception {
		PrefsActivity settings = Robolectric.setupActivity(PrefsActivity.class);
		((CheckBoxPreference) settings.findPreference("prefDebugLogFileEnable")).setChecked(true);
		// The line is written as the tag, a tab and the formatted message, so "scan %d" with 7
		// appears as DebugLogTest, a tab, then scan 7.
		CrashLogger.logInfo("DebugLogTest", "scan %d", 7);
		// Calling the default handler directly takes the path an uncaught exception takes, so the
		// file must then hold the <<CRASH>> marker and the message.
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
				new IllegalStateException("boom"));

		File log = new File(Environment.getExternalStorageDirectory(), "log-WifiManager.txt");
		String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
		assertTrue(text, text.contains("DebugLogTest\tscan 7"));
		assertTrue(text, text.contains("<<CRASH>>") && text.contains("boom"));

		Preference reset = settings.findPreference("prefDebugLogFileReset");
		// The click listener is called directly, with no settings list rendered.
		reset.getOnPreferenceClickListener().onPreferenceClick(reset);
		assertFalse(log.exists());
		assertFalse(reset.isEnabled());
	}
}
