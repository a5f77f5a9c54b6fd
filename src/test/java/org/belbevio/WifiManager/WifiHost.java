package org.belbevio.WifiManager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

/**
 * The host's part, shared by the start and the tests: what the platform does around the app (the
 * Wi-Fi state in Robolectric's WifiManager shadow, its broadcasts, the loader's thread finishing)
 * and what a person sees (the list rows, a picture of the window).
 */
public final class WifiHost {
	private WifiHost() {
	}

	public static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	public static WifiManager wifiManager() {
		return (WifiManager) context().getSystemService(Context.WIFI_SERVICE);
	}

	public static List<String> readLines(String path) throws IOException {
		return Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8);
	}

	/**
	 * Wi-Fi on, with one network a line: SSID, BSSID, capabilities, dBm, MHz, and "connected",
	 * "saved" or "-". Blank lines and lines starting with # are skipped.
	 */
	public static void setNetworks(String... lines) {
		List<ScanResult> results = new ArrayList<ScanResult>();
		WifiManager wm = wifiManager();
		ShadowWifiManager shadow = shadowOf(wm);
		wm.setWifiEnabled(true);
		for (String line : lines) {
			if (line.trim().isEmpty() || line.startsWith("#")) {
				continue;
			}
			String[] f = line.split("\\s*,\\s*");
			String ssid = f[0].trim();
			int level = Integer.parseInt(f[3]);
			int freq = Integer.parseInt(f[4]);
			results.add(ShadowScanResult.newInstance(ssid, f[1], f[2], level, freq));
			String state = f.length > 5 ? f[5].trim() : "-";
			if (!state.equals("-")) {
				int id = wm.addNetwork(configuration(ssid, f[2]));
				wm.enableNetwork(id, false);
				if (state.equals("connected")) {
					connect(id, ssid, f[1], level, freq);
				}
			}
		}
		shadow.setScanResults(results);
	}

	public static void setNetworks(List<String> lines) {
		setNetworks(lines.toArray(new String[0]));
	}

	static WifiConfiguration configuration(String ssid, String capabilities) {
		WifiConfiguration config = new WifiConfiguration();
		config.SSID = "\"" + ssid + "\"";
		if (capabilities.contains("EAP")) {
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
		} else if (capabilities.contains("PSK")) {
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
			config.preSharedKey = "\"password\"";
		} else if (capabilities.contains("WEP")) {
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			config.wepKeys[0] = "\"abcde\"";
		} else {
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		}
		return config;
	}

	/** The connection the platform reports, with a DHCP address. */
	public static void connect(int networkId, String ssid, String bssid, int level, int freq) {
		WifiInfo info = ShadowWifiInfo.newInstance();
		ShadowWifiInfo shadow = shadowOf(info);
		shadow.setSSID(ssid);
		shadow.setBSSID(bssid);
		shadow.setRssi(level);
		shadow.setFrequency(freq);
		shadow.setLinkSpeed(72);
		shadow.setNetworkId(networkId);
		shadow.setSupplicantState(SupplicantState.COMPLETED);
		try {
			shadow.setInetAddress(InetAddress.getByAddress(new byte[] {(byte) 192, (byte) 168, 1, 23}));
		} catch (IOException x) {
			throw new IllegalStateException(x);
		}
		shadowOf(wifiManager()).setConnectionInfo(info);
	}

	/** The broadcasts the platform sends once a connection completes and a scan finishes. */
	public static void sendConnected() {
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		context().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_NETWORK_INFO, info));
		settle();
	}

	public static void sendScanResults() {
		context().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		settle();
	}

	/** Runs the main looper and lets background loopers (the network loader's) finish, twice over. */
	public static void settle() {
		for (int round = 0; round < 3; round++) {
			for (Looper looper : ShadowLooper.getAllLoopers()) {
				if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
					shadowOf(looper).idle();
				}
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * Robolectric keeps statics from test to test, while a real process starts without them: drops
	 * the app's singletons that hold an earlier test's context (options, local broadcasts, updater).
	 */
	public static void freshProcess() {
		try {
			for (String[] f : new String[][] {{"org.belbevio.WifiManager.AdvancedOptions", "sInstance"},
					{"android.support.v4.content.LocalBroadcastManager", "mInstance"},
					{"org.belbevio.WifiManager.WifiWidgetUpdater", "instance"},
					{"org.belbevio.WifiManager.WidgetUpdateReceiver", "prefs"},
					{"org.belbevio.WifiManager.NetworkKeys", "sInstance"},
					{"org.belbevio.WifiManager.best.BestNetworkSwitcher", "sInstance"}}) {
				java.lang.reflect.Field field = Class.forName(f[0]).getDeclaredField(f[1]);
				field.setAccessible(true);
				field.set(null, null);
			}
		} catch (ReflectiveOperationException x) {
			throw new IllegalStateException(x);
		}
	}

	/** The home screen places a widget of this provider and opens its configure screen with the new id. */
	public static Activity addWidget(Class<? extends AppWidgetProvider> provider, Class<? extends Activity> configure) {
		int id = shadowOf(AppWidgetManager.getInstance(context())).createWidget(provider, R.layout.appwidget_1x1);
		Activity activity = Robolectric.buildActivity(configure,
				new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
		settle();
		return activity;
	}

	/** The widget as the home screen shows it, for the id its configure screen was opened with. */
	public static View widgetView(Activity configure) {
		return shadowOf(AppWidgetManager.getInstance(context()))
				.getViewFor(configure.getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
	}

	/** The next activity the app asked the platform to start (from any of its contexts). */
	public static Intent nextStartedActivity() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** The platform starts the widget updater service each time the app asked for it, then its worker runs. */
	public static void runServices() {
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (intent.getComponent().getClassName().equals(WidgetUpdateService.class.getName())) {
				Robolectric.buildService(WidgetUpdateService.class, intent).create().startCommand(0, 1);
			}
		}
		settle();
	}

	/** Settles until the condition holds, for work done on the app's own threads (at most 2 s). */
	public static boolean settleUntil(java.util.function.BooleanSupplier condition) {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			settle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException x) {
				Thread.currentThread().interrupt();
			}
		}
		return condition.getAsBoolean();
	}

	/** Opens the main screen with the networks given, as the launcher does, and delivers the first scan. */
	public static ActivityController<WifiControlActivity> launch(String... networks) {
		setNetworks(networks);
		ActivityController<WifiControlActivity> controller =
				Robolectric.buildActivity(WifiControlActivity.class).setup();
		settle();
		if (wifiManager().getConnectionInfo() != null && wifiManager().getConnectionInfo().getNetworkId() >= 0) {
			sendConnected();
		}
		sendScanResults();
		return controller;
	}

	/** Taps a setting's row on a settings screen, as a person does. */
	public static void clickPreference(PreferenceActivity activity, String key) {
		PreferenceScreen screen = activity.getPreferenceScreen();
		ListAdapter adapter = screen.getRootAdapter();
		for (int position = 0; position < adapter.getCount(); position++) {
			if (adapter.getItem(position) == screen.findPreference(key)) {
				activity.getListView().performItemClick(null, position, position);
			}
		}
		settle();
	}

	/** The app's local broadcasts of this action, as they are sent from now on. */
	public static List<String> localBroadcasts(String action) {
		final List<String> sent = new ArrayList<String>();
		android.support.v4.content.LocalBroadcastManager.getInstance(context()).registerReceiver(
				new android.content.BroadcastReceiver() {
					@Override
					public void onReceive(Context c, Intent intent) {
						sent.add(intent.getAction());
					}
				}, new android.content.IntentFilter(action));
		return sent;
	}

	/** Taps a choice in the list of the dialog last shown. */
	public static void pickListItem(int position) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, position, position);
		settle();
	}

	/** Each list row as the screen shows it: its visible texts, joined by " | ". */
	public static List<String> rows(Activity activity) {
		List<String> rows = new ArrayList<String>();
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.network_list_list_view);
		for (int position = 0; position < list.getAdapter().getItemCount(); position++) {
			StringBuilder row = new StringBuilder();
			texts(rowView(activity, position), row);
			rows.add(row.toString());
		}
		return rows;
	}

	/** The list row at a position, bound as the screen binds it (its clicks reach the list's handler). */
	public static View rowView(Activity activity, int position) {
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.network_list_list_view);
		RecyclerView.Adapter adapter = list.getAdapter();
		RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
		adapter.bindViewHolder(holder, position);
		return holder.itemView;
	}

	/** Taps the list row of ssid, as a finger does, and returns the dialog shown last. */
	public static android.app.Dialog tap(Activity activity, String ssid) {
		row(activity, ssid).performClick();
		settle();
		return org.robolectric.shadows.ShadowDialog.getLatestDialog();
	}

	/** Long-presses the row of ssid and picks the context menu entry itemId. */
	public static void contextMenu(Activity activity, String ssid, int itemId) {
		row(activity, ssid).performLongClick();
		android.app.AlertDialog menu = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		android.widget.ListAdapter items = menu.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			if (((android.view.MenuItem) items.getItem(i)).getItemId() == itemId) {
				shadowOf(menu).clickOnItem(i);
				settle();
				return;
			}
		}
		throw new AssertionError("no menu entry " + itemId);
	}

	static View row(Activity activity, String ssid) {
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.network_list_list_view);
		// The layout pass a frame runs before a finger lands: rows rebound since have no position until then.
		list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
		list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView name = (TextView) list.getChildAt(i).findViewById(R.id.wifi_ap_ssid);
			if (name != null && ssid.contentEquals(name.getText())) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + ssid + " in " + rows(activity));
	}

	/** The visible texts in view, joined by " | ". */
	public static String texts(View view) {
		StringBuilder out = new StringBuilder();
		texts(view, out);
		return out.toString();
	}

	private static void texts(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.length() != 0) {
				out.append(out.length() == 0 ? "" : " | ").append(text);
			}
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				texts(group.getChildAt(i), out);
			}
		}
	}

	/** Draws the activity's window into a PNG (needs Robolectric's native graphics mode). */
	public static void screenshot(Activity activity, File file) throws IOException {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
