/*
 * Drives the settings screen under Robolectric and checks what its choices do. Each test builds
 * PrefsActivity from the intent the main screen started for request 1, which openSettings returns,
 * or directly with a null or custom intent. It then changes preferences through WifiHost's click
 * and pick helpers and reads their summaries. Settings reach the main screen only when the result
 * is handed back with receiveResult. Stored values persist within a test, so a purchase state
 * saved before the screen is built unlocks the regex preference.
 */
package org.belbevio.WifiManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.CheckBoxPreference;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PrefsActivityTest {
	/**
	 * A scan line as WifiHost.launch takes it: SSID, BSSID, capabilities, level in dBm, frequency
	 * in MHz and connection state.
	 */
	private static final String HOME = "HomeNet, 00:1a:2b:3c:4d:01, [WPA2-PSK-CCMP][ESS], -48, 2437, connected";

	/** Menu Settings on the main screen opens the settings for request 1. */
	private static ShadowActivity.IntentForResult openSettings(WifiControlActivity main) {
		shadowOf(main).clickMenuItem(R.id.menu_settings);
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(PrefsActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(1, started.requestCode);
		return started;
	}

	private static PrefsActivity prefs(Intent intent) {
		// setup() runs the activity through create, start and resume, so the preferences are
		// inflated before findPreference is used.
		return Robolectric.buildActivity(PrefsActivity.class, intent).setup().get();
	}

	private static String summary(PrefsActivity prefs, String key) {
		// String.valueOf turns a null summary into the text "null", so a missing summary fails the
		// comparison instead of throwing.
		return String.valueOf(prefs.findPreference(key).getSummary());
	}

	@Test
	public void listSettingsShowTheirValueAndTakeEffectOnTheMainScreen() {
		WifiControlActivity main = WifiHost.launch(HOME).get();
		ShadowActivity.IntentForResult started = openSettings(main);
		PrefsActivity prefs = prefs(started.intent);
		assertEquals("Bars", summary(prefs, "managerSignalTypeNew"));
		assertEquals("30 seconds", summary(prefs, "managerAutoIntervalNew"));
		assertEquals("1 to 13", summary(prefs, "managerChannelRangeTwoFour"));
		assertEquals("All, 34 to 165", summary(prefs, "managerChannelRangeFive"));
		assertEquals("When there is no description", summary(prefs, "managerVendorMode"));
		assertEquals("30 seconds", summary(prefs, "managerLingerSeconds"));
		// clickPreference opens the list dialog and pickListItem(0) chooses its first entry; the
		// summary follows at once.
		WifiHost.clickPreference(prefs, "managerDisableOnClose");
		WifiHost.pickListItem(0);
		assertEquals("Turn Wi-Fi off", summary(prefs, "managerDisableOnClose"));

		WifiHost.clickPreference(prefs, "managerSignalTypeNew");
		WifiHost.pickListItem(1);
		assertEquals("dBm", summary(prefs, "managerSignalTypeNew"));
		assertFalse(WifiHost.rows(main).get(0).contains("-48 dBm"));
		// While settings are open the main screen does not yet show "-48 dBm"; the returned result
		// makes it reload the format, even when the result is RESULT_CANCELED.
		shadowOf(main).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
		assertTrue(WifiHost.rows(main).get(0).contains("-48 dBm"));
	}

	@Test
	public void themeChangeRestartsTheMainScreen() {
		ActivityController<WifiControlActivity> main = WifiHost.launch(HOME);
		ShadowActivity.IntentForResult started = openSettings(main.get());
		PrefsActivity prefs = prefs(started.intent);
		assertEquals("Light", summary(prefs, "managerThemeNew"));
		// Pure black depends on the theme: it is disabled under Light and enabled once Dark is
		// picked.
		assertFalse(prefs.findPreference("managerPureBlack").isEnabled());

		WifiHost.clickPreference(prefs, "managerThemeNew");
		WifiHost.pickListItem(1);
		assertEquals("Dark", summary(prefs, "managerThemeNew"));
		assertTrue(prefs.findPreference("managerPureBlack").isEnabled());

		shadowOf(main.get()).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
		// On return a theme change makes the main screen finish itself, start a new
		// WifiControlActivity and show the theme_apply_toast text.
		assertTrue(main.get().isFinishing());
		assertEquals(WifiControlActivity.class.getName(),
				shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
		assertEquals(main.get().getString(R.string.theme_apply_toast), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void widgetSwitchesEnableAndDisableTheProviders() {
		PrefsActivity prefs = prefs(null);
		PackageManager pm = prefs.getPackageManager();
		ComponentName widget = new ComponentName(prefs, WifiWidget_2x1.class);
		assertTrue(((CheckBoxPreference) prefs.findPreference("prefWidget2x1")).isChecked());

		WifiHost.clickPreference(prefs, "prefWidget2x1");
		// Unchecking disables the 2x1 provider component and asks for a restart with a toast; a
		// second PrefsActivity built afterwards reads the box as unchecked.
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(widget));
		assertEquals(prefs.getString(R.string.pref_widget_restart), ShadowToast.getTextOfLatestToast());
		assertFalse(((CheckBoxPreference) prefs(null).findPreference("prefWidget2x1")).isChecked());

		WifiHost.clickPreference(prefs, "prefWidget2x1");
		// Checking again returns the component to COMPONENT_ENABLED_STATE_DEFAULT rather than
		// ENABLED, so the manifest's own setting applies.
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, pm.getComponentEnabledSetting(widget));
	}

	@Test
	public void excludeByRegexIsPremiumOnlyAndRefusesABadExpression() {
		// Without a saved purchase the preference is not added at all, so findPreference returns
		// null.
		assertNull(prefs(null).findPreference("managerExcludeByRegex"));

		APList.savePurchaseState(WifiHost.context(), "premium", 0);
		// EXTRA_SHOW_EXCLUDE_BY_REGEX makes the screen open the regex dialog itself, which is why
		// the latest dialog is that one.
		PrefsActivity prefs = prefs(new Intent(WifiHost.context(), PrefsActivity.class)
				.putExtra(PrefsActivity.EXTRA_SHOW_EXCLUDE_BY_REGEX, true));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		EditText text = ((RegexPreference) prefs.findPreference("managerExcludeByRegex")).getEditText();
		text.setText("Coffee(");
		// "Coffee(" has an unclosed group and does not compile, so the positive button stays
		// disabled while it stands.
		assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		text.setText("coffee.*\nOff");
		assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		WifiHost.settle();

		// The summary shows the two lines joined by a space.
		assertEquals("coffee.* Off", summary(prefs, "managerExcludeByRegex"));
		// The lowercase "coffee.*" matching "CoffeeShop" shows that the saved expression is
		// applied ignoring case.
		assertTrue(new ScanSettings(prefs).ssidPattern.matcher("CoffeeShop").matches());
	}
}
