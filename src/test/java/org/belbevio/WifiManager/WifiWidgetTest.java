/*
 * Exercises the app's home-screen Wi-Fi widgets under Robolectric, driving each the way a person
 * would. WifiHost places a widget and opens its configure screen, pick chooses spinner labels, the
 * create button must report RESULT_OK, and runServices lets the updater service draw the views
 * that text and image then read back. Every test starts from the single connected network in HOME,
 * set up again after the app's statics are cleared. The toggle test changes the widget-tap setting
 * on the settings screen between taps, so each tap follows the policy just chosen.
 */
package org.belbevio.WifiManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.ColorUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Issue 6, job 1: the Wi-Fi widgets 1x1 to 4x1, configured and drawn, and their toggle. */
@RunWith(RobolectricTestRunner.class)
public class WifiWidgetTest {
	static final String HOME = "Home, 00:11:22:33:44:55, [WPA2-PSK-CCMP], -60, 2437, connected";

	/**
	 * Runs before every test: the earlier test's singletons are dropped first, so the widgets bind
	 * to this test's context and network state.
	 */
	@Before
	public void freshProcess() {
		WifiHost.freshProcess();
		WifiHost.setNetworks(HOME);
	}

	/** Picks the spinner entry shown with this label, as a person does. */
	static void pick(Activity activity, int spinnerId, String label) {
		Spinner spinner = (Spinner) activity.findViewById(spinnerId);
		// Checks every entry and selects each whose text matches the label; an unknown label
		// selects nothing and the spinner keeps its current entry.
		for (int position = 0; position < spinner.getCount(); position++) {
			if (spinner.getItemAtPosition(position).toString().equals(label)) {
				spinner.setSelection(position);
			}
		}
		// Settling lets the configure screen react to the choice, which for the premium-only style
		// means starting another activity.
		WifiHost.settle();
	}

	/** Places the widget, sets style and signal mode on its configure screen and creates it. */
	static View create(Class<? extends AppWidgetProvider> provider, Class<? extends Activity> configure,
			String style, String signal) {
		Activity config = WifiHost.addWidget(provider, configure);
		pick(config, R.id.widget_style_spinner, style);
		// A null signal skips the signal spinner, as the 1x1 widget does.
		if (signal != null) {
			pick(config, R.id.widget_level_spinner, signal);
		}
		((CheckBox) config.findViewById(R.id.check_2in1)).setChecked(true);
		config.findViewById(R.id.button_create).performClick();
		// Creating must report success before the updater runs, since the views read at the end
		// come from that run.
		assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
		// Starts each updater service the app asked for and settles its work, so widgetView
		// returns the drawn layout.
		WifiHost.runServices();
		return WifiHost.widgetView(config);
	}

	static String text(View widget, int id) {
		TextView view = (TextView) widget.findViewById(id);
		// Returns null for a hidden field, so assertNull below means the view is not shown, not
		// that it is empty.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	static int image(View widget, int id) {
		// The resource id the drawable was created from, so styles are compared by resource and
		// not by pixels.
		return shadowOf(((ImageView) widget.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void eachSizeDrawsTheConnection() {
		View w1 = create(WifiWidget_1x1.class, WifiWidgetConfigActivity_1x1.class, "Classic blue", null);
		assertEquals(R.drawable.blue_wifi_icon_selector, image(w1, R.id.wifi_icon));
		assertEquals(R.drawable.bt_widget_on_normal, image(w1, R.id.toggle));

		View w2 = create(WifiWidget_2x1.class, WifiWidgetConfigActivity_2x1.class, "Holo dark", "Icon");
		assertEquals(R.drawable.holo_on_selector, image(w2, R.id.toggle));
		assertEquals("Home", text(w2, R.id.wifi_ssid));
		assertEquals("192.168.1.23", text(w2, R.id.wifi_status));
		assertEquals("72 Mbps", text(w2, R.id.wifi_connprops));
		assertEquals(View.VISIBLE, w2.findViewById(R.id.wifi_signal_img).getVisibility());
		// In Icon mode the signal appears as an image and the dBm text stays hidden.
		assertNull(text(w2, R.id.wifi_signal_dbm));
		// A tap on the widget body must open the main screen.
		w2.findViewById(R.id.wifi_widget).performClick();
		Intent opened = WifiHost.nextStartedActivity();
		assertEquals(WifiControlActivity.class.getName(), opened.getComponent().getClassName());

		View w3 = create(WifiWidget_3x1.class, WifiWidgetConfigActivity_3x1.class, "Classic", "Percent");
		assertEquals("Connected, 192.168.1.23", text(w3, R.id.wifi_status));
		// Percent mode shows the -60 dBm of HOME as this text.
		assertEquals("80 %", text(w3, R.id.wifi_signal_pct));
		assertEquals("72", text(w3, R.id.wifi_speed_value));

		View w4 = create(WifiWidget_4x1.class, WifiWidgetConfigActivity_4x1.class, "Classic", "dBm");
		assertEquals("Home", text(w4, R.id.wifi_ssid));
		assertEquals("-60 dBm", text(w4, R.id.wifi_signal_dbm));
		assertEquals("72", text(w4, R.id.wifi_speed_value));

		// Fully transparent: the lightest background step, still under readable white text.
		Activity config = WifiHost.addWidget(WifiWidget_4x1.class, WifiWidgetConfigActivity_4x1.class);
		((SeekBar) config.findViewById(R.id.widget_alpha_seek)).setProgress(0);
		config.findViewById(R.id.button_create).performClick();
		WifiHost.runServices();
		Drawable background = WifiHost.widgetView(config).findViewById(R.id.wifi_widget).getBackground();
		assertEquals(R.drawable.bt_widget_bg_1_al0, shadowOf(background).getCreatedFromResId());
		// The pixel at (0, 0) is taken as the background's shade; 4.5 is the contrast ratio white
		// text must reach against it.
		int shade = ((BitmapDrawable) background).getBitmap().getPixel(0, 0);
		assertTrue(ColorUtils.calculateContrast(Color.WHITE, shade) >= 4.5);
	}

	/** Settings > Widget taps, picked from its list. */
	private static void widgetTaps(int position) {
		PrefsActivity prefs = Robolectric.buildActivity(PrefsActivity.class).setup().get();
		// A fresh settings screen is built on every call; the tests below expect position 0 to
		// toggle at once, 1 to ask first and 2 to show only a toast.
		WifiHost.clickPreference(prefs, "prefWidgetAction");
		WifiHost.pickListItem(position);
	}

	@Test
	public void toggleTapFollowsTheConfirmationPolicy() {
		View widget = create(WifiWidget_2x1.class, WifiWidgetConfigActivity_2x1.class, "Classic", "Icon");

		// Position 2: the tap is refused with a toast and Wi-Fi stays on.
		widgetTaps(2);
		widget.findViewById(R.id.toggle).performClick();
		WifiHost.settle();
		TextView toast = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text);
		assertEquals(WifiHost.context().getString(R.string.widget_toggle_confirm_ignore_toast), toast.getText());
		assertTrue(WifiHost.wifiManager().isWifiEnabled());

		widgetTaps(1);
		widget.findViewById(R.id.toggle).performClick();
		WifiHost.settle();
		// Position 1: the tap only starts the confirmation screen, which the test builds from the
		// recorded intent before pressing OK.
		Intent ask = WifiHost.nextStartedActivity();
		assertTrue(WifiHost.wifiManager().isWifiEnabled());
		Activity confirm = Robolectric.buildActivity(ToggleConfirmActivity.class, ask).setup().get();
		confirm.findViewById(R.id.button_ok).performClick();
		// The toggle finishes on the app's own thread, so the test polls for Wi-Fi off for up to
		// two seconds.
		assertTrue(WifiHost.settleUntil(() -> !WifiHost.wifiManager().isWifiEnabled()));

		widgetTaps(0);
		widget.findViewById(R.id.toggle).performClick();
		// Position 0 toggles straight away, turning Wi-Fi back on.
		assertTrue(WifiHost.settleUntil(() -> WifiHost.wifiManager().isWifiEnabled()));
	}

	@Test
	public void materialStyleWithoutPremiumOpensThePurchaseScreen() {
		Activity config = WifiHost.addWidget(WifiWidget_3x1.class, WifiWidgetConfigActivity_3x1.class);
		// Choosing the style_enable_more entry must open the purchase screen and finish the
		// configure screen.
		pick(config, R.id.widget_style_spinner, WifiHost.context().getString(R.string.style_enable_more));
		Intent opened = shadowOf(config).getNextStartedActivity();
		assertEquals(ZBillingActivityV3.class.getName(), opened.getComponent().getClassName());
		assertTrue(config.isFinishing());
		// Nothing was saved for this widget id, so loadPrefs reports false.
		int id = config.getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
		assertFalse(new WifiWidget_3x1.WidgetPrefs3x1().loadPrefs(config, id));
	}
}
