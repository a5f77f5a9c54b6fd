/*
 * Drives WifiControlActivity through Robolectric over networks given to WifiHost as text lines,
 * and checks the list, dialogs, toasts and settings that result. Each test writes the app's
 * preferences, launches the screen, acts through views, spinners or menu items, and reads the list
 * back as row strings from WifiHost.rows. MainMenuTest shares the static fixtures and the prefs,
 * names, position and menu helpers. The helpers that change state call WifiHost.settle before
 * returning, so callers can read the outcome at once.
 */
package org.belbevio.WifiManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Vibrator;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The main screen's jobs: opening, scanning and the list, exclusions, easy mode, auto-scan, alerts. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	/**
	 * Each line holds SSID, BSSID, capabilities, signal in dBm, frequency in MHz and a state of
	 * connected, saved or -. For example, 2437 MHz shows as channel 6 in the list.
	 */
	static final String HOME = "HomeNet, 00:1d:0f:3c:4d:01, [WPA2-PSK-CCMP][ESS], -48, 2437, connected";
	static final String HOME5 = "HomeNet-5G, 00:1d:0f:3c:4d:02, [WPA2-PSK-CCMP][ESS], -61, 5180, saved";
	static final String CAFE = "CoffeeShop, 00:1e:58:10:20:30, [ESS], -70, 2412, -";
	static final String NEIGHBOUR = "Neighbour, 00:09:5b:44:55:66, [WPA2-PSK-CCMP][WPS][ESS], -83, 2462, -";
	static final String OFFICE = "Office, 00:00:0c:aa:bb:cc, [WPA2-EAP-CCMP][ESS], -90, 5240, saved";

	/**
	 * The preference file the screen reads; most tests write it before launch so the screen starts
	 * with those settings.
	 */
	static SharedPreferences prefs() {
		return WifiHost.context().getSharedPreferences("org.belbevio.WifiControl.Prefs", Context.MODE_PRIVATE);
	}

	/** The change log was seen, so it does not open over what a test looks at. */
	@Before
	public void changeLogSeen() {
		// Without a stored version this recent, the change log opens on launch, as MainMenuTest
		// shows with an older one.
		prefs().edit().putInt("managerChangelogVersion", 40030001).commit();
	}

	/** The SSID of each network row, in list order. */
	static List<String> names(Activity activity) {
		// Rows are strings split on " | " with the SSID first. Rows ending in "| Ad" are left out,
		// but the excluded-networks footer stays, for example as "1 network excluded".
		List<String> names = new ArrayList<String>();
		for (String row : WifiHost.rows(activity)) {
			if (!row.endsWith("| Ad")) {
				names.add(row.split(" \\| ")[0]);
			}
		}
		return names;
	}

	/** The position of the first row that holds the text. */
	static int position(Activity activity, String text) {
		// Matches anywhere in the row, so part of a BSSID also works.
		List<String> rows = WifiHost.rows(activity);
		for (int i = 0; i < rows.size(); i++) {
			if (rows.get(i).contains(text)) {
				return i;
			}
		}
		return -1;
	}

	static void select(Activity activity, int spinnerId, int position) {
		Spinner spinner = (Spinner) activity.findViewById(spinnerId);
		// The listener is called directly after setSelection so the choice takes effect before the
		// list is read; the position doubles as the id.
		spinner.setSelection(position);
		spinner.getOnItemSelectedListener().onItemSelected(spinner, null, position, position);
		WifiHost.settle();
	}

	static void menu(Activity activity, int id) {
		// The item goes straight to onOptionsItemSelected, with no menu inflated.
		activity.onOptionsItemSelected(new RoboMenuItem(id));
		WifiHost.settle();
	}

	@Test
	public void themeFollowsSettings() {
		WifiControlActivity light = WifiHost.launch(HOME).get();
		// The light theme is the default. Storing managerThemeNew as 1 together with
		// managerPureBlack gives an opaque black window background.
		assertEquals(R.style.WifiTheme_Light, (int) shadowOf(light).callGetThemeResId());

		prefs().edit().putInt("managerThemeNew", 1).putBoolean("managerPureBlack", true).commit();
		WifiControlActivity dark = Robolectric.setupActivity(WifiControlActivity.class);
		assertEquals(0xFF000000, ((ColorDrawable) dark.getWindow().getDecorView().getBackground()).getColor());
	}

	@Test
	public void wifiOffAsksToEnableYesEnablesNoCloses() {
		// With Wi-Fi off, launching asks with wifi_disabled_msg and its positive button turns
		// Wi-Fi on. On a second launch, the negative button finishes the screen and leaves Wi-Fi
		// off.
		WifiHost.setNetworks(HOME);
		WifiHost.wifiManager().setWifiEnabled(false);
		Robolectric.setupActivity(WifiControlActivity.class);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(WifiHost.context().getString(R.string.wifi_disabled_msg), shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		WifiHost.settle();
		assertTrue(WifiHost.wifiManager().isWifiEnabled());

		WifiHost.wifiManager().setWifiEnabled(false);
		WifiControlActivity second = Robolectric.setupActivity(WifiControlActivity.class);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		WifiHost.settle();
		assertTrue(second.isFinishing());
		assertFalse(WifiHost.wifiManager().isWifiEnabled());
	}

	@Test
	public void enableWifiOnStartEnablesWithoutAsking() {
		// With managerEnableWifiOnStart set, the screen turns Wi-Fi on by itself and shows no
		// alert.
		prefs().edit().putBoolean("managerEnableWifiOnStart", true).commit();
		WifiHost.setNetworks(HOME);
		WifiHost.wifiManager().setWifiEnabled(false);
		Robolectric.setupActivity(WifiControlActivity.class);
		WifiHost.settle();
		assertTrue(WifiHost.wifiManager().isWifiEnabled());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void scanButtonScansAndAFailureToasts() {
		WifiControlActivity activity = WifiHost.launch(HOME).get();
		// Toasts are cleared first so the count covers only this click. A scan that starts shows
		// no toast; a refused one shows scan_start_error.
		ShadowToast.reset();
		activity.findViewById(R.id.group_start_scan).performClick();
		assertEquals(0, ShadowToast.shownToastCount());

		shadowOf(WifiHost.wifiManager()).setStartScanSucceeds(false);
		activity.findViewById(R.id.group_start_scan).performClick();
		assertEquals(activity.getString(R.string.scan_start_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void listShowsTheCurrentNetworkFirstThenBySignal() {
		// The connected HomeNet comes first, then the rest by signal: HomeNet-5G at -61,
		// CoffeeShop at -70, Neighbour at -83, Office at -90. The first row shows channel 6 for
		// 2437 MHz and ends with the capabilities and Connected.
		WifiControlActivity activity = WifiHost.launch(OFFICE, CAFE, HOME5, NEIGHBOUR, HOME).get();
		String first = WifiHost.rows(activity).get(0);
		assertTrue(first, first.startsWith("HomeNet | 6 | 00:1d:0f:3c:4d:01 | TP-Link"));
		assertTrue(first, first.endsWith("[WPA2-PSK-CCMP][ESS] - Connected"));
		assertEquals(java.util.Arrays.asList("HomeNet", "HomeNet-5G", "CoffeeShop", "Neighbour", "Office"),
				names(activity));
	}

	@Test
	public void kindSpinnerListsSavedNetworksAndKeepsThePage() {
		WifiControlActivity activity = WifiHost.launch(HOME, HOME5, CAFE, OFFICE).get();
		// Kind 1 lists the saved networks, the connected one included, and leaves the page and
		// viewMode at 0. Kind 0 brings back the rest.
		select(activity, R.id.wifi_list_kind_spinner, 1);
		assertEquals(java.util.Arrays.asList("HomeNet", "HomeNet-5G", "Office"), names(activity));
		assertEquals(0, ((ViewPager) activity.findViewById(R.id.view_pager)).getCurrentItem());
		assertEquals(0, activity.getSettings().viewMode);

		select(activity, R.id.wifi_list_kind_spinner, 0);
		assertTrue(names(activity).contains("CoffeeShop"));
	}

	@Test
	public void sortSpinnerSortsByNameAndOpenFirst() {
		WifiControlActivity activity = WifiHost.launch(HOME, "Zed, 00:1e:58:00:00:01, [WPA2-PSK-CCMP][ESS], -50, 2412, -",
				"Alpha, 00:1e:58:00:00:02, [ESS], -80, 2437, -", "Mid, 00:1e:58:00:00:03, [ESS], -60, 2462, -").get();
		// Sort 0 orders by signal: Zed -50, Mid -60, Alpha -80. Sort 1 orders by name. Sort 2 puts
		// open networks first by signal (Mid, then Alpha), then the secured Zed. The connected
		// HomeNet heads every order.
		assertEquals(java.util.Arrays.asList("HomeNet", "Zed", "Mid", "Alpha"), names(activity));
		select(activity, R.id.wifi_list_sort_spinner, 1);
		assertEquals(java.util.Arrays.asList("HomeNet", "Alpha", "Mid", "Zed"), names(activity));
		select(activity, R.id.wifi_list_sort_spinner, 2);
		assertEquals(java.util.Arrays.asList("HomeNet", "Mid", "Alpha", "Zed"), names(activity));
	}

	@Test
	public void tappingTheSignalCyclesBarsDbmAndPercent() {
		WifiControlActivity activity = WifiHost.launch(HOME, CAFE).get();
		// CoffeeShop is row 1, below the connected HomeNet. Each tap on the toggle cycles the
		// signal from the bars image to -70 dBm, then 60 %, then back to the image.
		View row = WifiHost.rowView(activity, position(activity, "CoffeeShop"));
		assertEquals(View.VISIBLE, row.findViewById(R.id.wifi_ap_signal_img).getVisibility());
		row.findViewById(R.id.wifi_item_signal_toggle).performClick();
		assertTrue(WifiHost.rows(activity).get(1), WifiHost.rows(activity).get(1).startsWith("-70 dBm"));
		row.findViewById(R.id.wifi_item_signal_toggle).performClick();
		assertTrue(WifiHost.rows(activity).get(1), WifiHost.rows(activity).get(1).startsWith("60 %"));
		row.findViewById(R.id.wifi_item_signal_toggle).performClick();
		assertEquals(View.VISIBLE, WifiHost.rowView(activity, 1).findViewById(R.id.wifi_ap_signal_img).getVisibility());
	}

	@Test
	public void excludedNetworksHideBehindAFooterThatATapOpens() {
		APList.savePurchaseState(WifiHost.context(), "premium", 0);
		WifiControlActivity activity = WifiHost.launch(HOME, "Hotel, 00:1e:58:77:77:77, [ESS], -70, 2412, -", NEIGHBOUR).get();
		// Overriding getMenuInfo hands the context handler the Hotel row's position, as a long
		// press on that row would.
		RoboMenuItem exclude = new RoboMenuItem(R.id.menu_advanced_exclude_on) {
			@Override
			public android.view.ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, position(activity, "Hotel"), 0);
			}
		};
		activity.onContextItemSelected(exclude);
		// Excluding Hotel replaces it with a footer row that counts hidden networks; tapping that
		// footer, the last row, shows them again in place.
		assertEquals(java.util.Arrays.asList("HomeNet", "Neighbour", "1 network excluded"), names(activity));

		WifiHost.rowView(activity, WifiHost.rows(activity).size() - 1).performClick();
		assertEquals(java.util.Arrays.asList("HomeNet", "Hotel", "Neighbour"), names(activity));
	}

	@Test
	public void aMissedNetworkLingersAndShowsLiveWhenSeenAgain() {
		WifiControlActivity activity = WifiHost.launch(CAFE, NEIGHBOUR).get();
		// A network missing from the next scan stays listed with its signal described as -. Once
		// it is seen again, the description is the formatted -83.
		WifiHost.setNetworks(CAFE);
		WifiHost.sendScanResults();
		View signal = WifiHost.rowView(activity, position(activity, "Neighbour")).findViewById(R.id.wifi_ap_signal_img);
		assertEquals("-", signal.getContentDescription());
		WifiHost.setNetworks(CAFE, NEIGHBOUR);
		WifiHost.sendScanResults();
		signal = WifiHost.rowView(activity, position(activity, "Neighbour")).findViewById(R.id.wifi_ap_signal_img);
		assertEquals(WifiUtils.formatSignal(-83, 1), signal.getContentDescription());
	}

	@Test
	public void aNewExclusionPatternFromSettingsReplacesTheOld() {
		prefs().edit().putString("managerExcludeByRegex", "Hotel").commit();
		WifiControlActivity activity = WifiHost.launch(HOME, "Hotel, 00:1e:58:77:77:77, [ESS], -70, 2412, -", NEIGHBOUR).get();
		assertEquals(java.util.Arrays.asList("HomeNet", "Neighbour", "1 network excluded"), names(activity));
		// The settings screen is started and answered with RESULT_OK through its own intent, so
		// the screen reads the new pattern: Neighbour is hidden, Hotel shows again, and the count
		// stays 1.
		shadowOf(activity).clickMenuItem(R.id.menu_settings);
		android.content.Intent settings = shadowOf(activity).getNextStartedActivity();
		prefs().edit().putString("managerExcludeByRegex", "Neighbour").commit();
		shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
		WifiHost.settle();
		assertEquals(java.util.Arrays.asList("HomeNet", "Hotel", "1 network excluded"), names(activity));
	}

	@Test
	public void easyModePromptsOnceThenGroupsRepeatedNames() {
		// Two Cafe rows with different BSSIDs bring up the easy mode prompt. Accepting merges them
		// into one row, and a later scan adds no further dialog.
		WifiControlActivity activity = WifiHost.launch(HOME,
				"Cafe, 00:1e:58:00:00:01, [ESS], -50, 2412, -", "Cafe, 00:1e:58:00:00:02, [ESS], -60, 2462, -").get();
		assertEquals(java.util.Arrays.asList("HomeNet", "Cafe", "Cafe"), names(activity));
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.easy_mode_dialog_prompt), shadowOf(prompt).getMessage().toString());
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		WifiHost.settle();
		assertEquals(java.util.Arrays.asList("HomeNet", "Cafe"), names(activity));

		int shown = ShadowDialog.getShownDialogs().size();
		WifiHost.sendScanResults();
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void autoScanRescansEveryIntervalWithTheButtonChecked() {
		org.robolectric.android.controller.ActivityController<WifiControlActivity> screen = WifiHost.launch(HOME);
		// A click on the auto-scan group starts auto-scan and toasts auto_scan_started.
		screen.get().findViewById(R.id.group_auto_scan).performClick();
		assertEquals(screen.get().getString(R.string.auto_scan_started), ShadowToast.getTextOfLatestToast());
		// Turning the device keeps auto-scan running.
		WifiControlActivity activity = screen.recreate().get();
		assertTrue(((CheckableImageView) activity.findViewById(R.id.button_auto_scan)).isChecked());

		// With scans refused, idling the main looper for 30 seconds must end on scan_start_error,
		// so an automatic scan was tried within that time.
		shadowOf(WifiHost.wifiManager()).setStartScanSucceeds(false);
		ShadowLooper.idleMainLooper(30, java.util.concurrent.TimeUnit.SECONDS);
		assertEquals(activity.getString(R.string.scan_start_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aNewOpenNetworkVibrates() {
		// Only the secured HomeNet is seen at launch, so nothing vibrates. A later scan that finds
		// the open CoffeeShop vibrates for 500 ms.
		prefs().edit().putBoolean("managerVibrateOpenNetworks", true).commit();
		WifiHost.launch(HOME);
		Vibrator vibrator = (Vibrator) WifiHost.context().getSystemService(Context.VIBRATOR_SERVICE);
		assertEquals(0, shadowOf(vibrator).getMilliseconds());
		WifiHost.setNetworks(CAFE);
		WifiHost.sendScanResults();
		assertEquals(500, shadowOf(vibrator).getMilliseconds());
	}

	/** A connect marks only the network being joined, not another with its name (APState keeps the id). */
	@Test
	public void aConnectMarksOnlyTheNetworkItJoins() {
		WifiControlActivity activity = WifiHost.launch(HOME,
				"Cafe, 00:1e:58:00:00:01, [WPA2-PSK-CCMP][ESS], -50, 2412, saved", "Cafe, 00:1e:58:00:00:02, [ESS], -60, 2462, -").get();
		// Both rows are named Cafe, but only the row whose BSSID ends in 00:00:01, the saved one,
		// shows state_msg_discovering after the call.
		activity.connectorSetScanState(1, "Cafe");
		List<String> rows = WifiHost.rows(activity);
		String looking = activity.getString(R.string.state_msg_discovering);
		assertTrue(rows.toString(), rows.get(position(activity, "00:00:01")).contains(looking));
		assertFalse(rows.toString(), rows.get(position(activity, "00:00:02")).contains(looking));
	}
}
