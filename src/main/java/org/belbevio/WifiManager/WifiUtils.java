/*
 * Gathers stateless helpers for the Wi-Fi screens: turning RSSI in dBm into a percentage, a 1 to 4
 * level or an icon, and mapping radio frequencies to channels. They also format speeds, widths and
 * addresses, read raw text resources, toggle views and menu items, show toasts and pick the light
 * or dark theme. Only getDeviceIdHash keeps state, a hash cached in a static field under the class
 * lock. The three signal-bar helpers share the -55, -70 and -85 dBm cut-offs, so changing one
 * without the others makes icons and levels disagree.
 */
package org.belbevio.WifiManager;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.format.Formatter;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.Iterator;

public class WifiUtils {
	/**
	 * Cached result of getDeviceIdHash; 0 means not yet computed, so a hash that itself comes out
	 * as 0 is rebuilt on each call.
	 */
	private static long deviceIdHash;

	/**
	 * Maps -100 dBm to 0 and -50 dBm to 100, two points per dB, and clamps outside that range; for
	 * example -70 gives 30 times 2, which is 60.
	 */
	public static int signalQualityPercent(int rssi) {
		rssi = (rssi + 100) * 2;
		if (rssi < 0) {
			rssi = 0;
		} else if (rssi > 100) {
			rssi = 100;
		}
		return rssi;
	}

	public static long getDeviceIdHash(Context context) {
		synchronized (WifiUtils.class) {
			if (deviceIdHash == 0) {
				String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
				// Ids that are missing or shorter than 16 characters are replaced by a fixed
				// fallback.
				if (deviceId == null || deviceId.length() < 16) {
					deviceId = "682e549c9774d56d";
				}

				// Each character shifts the hash left four bits and adds its hex value, so 16
				// digits fill all 64 bits and longer ids keep only their last 16. A non-hex
				// character still shifts but adds a zero nibble.
				for (int i = 0, max = deviceId.length(); i < max; i++) {
					deviceIdHash <<= 4;

					int ch = deviceId.charAt(i);
					if (ch >= 'A' && ch <= 'F') {
						deviceIdHash |= (ch - 'A') + 10;
					} else if (ch >= 'a' && ch <= 'f') {
						deviceIdHash |= (ch - 'a') + 10;
					} else if (ch >= '0' && ch <= '9') {
						deviceIdHash |= (ch - '0');
					}
				}
			}
		}

		return deviceIdHash;
	}

	/**
	 * Expects at least four drawables ordered weakest to strongest; for example -60 dBm picks
	 * index 2.
	 */
	public static Drawable pickSignalDrawable(int level, Drawable[] drawables) {
		if (level >= -55) {
			return drawables[3];
		}
		if (level >= -70) {
			return drawables[2];
		}
		if (level >= -85) {
			return drawables[1];
		}
		return drawables[0];
	}

	/**
	 * Mode 1 shows raw dBm and mode 2 the percentage from signalQualityPercent, so -70 in mode 2
	 * gives "60 %". Any other mode yields an empty string.
	 */
	public static String formatSignal(int level, int displayMode) {
		if (displayMode == 1) {
			return String.valueOf(level) + " dBm";
		} else if (displayMode == 2) {
			return String.valueOf(WifiUtils.signalQualityPercent(level)) + " %";
		}
		return "";
	}

	/**
	 * Returns null for null, empty or whitespace-only text, and otherwise the trimmed string.
	 */
	public static String trimToNull(CharSequence text) {
		if (text != null && text.length() != 0) {
			String str = text.toString().trim();
			if (!str.isEmpty()) {
				return str;
			}
		}
		return null;
	}

	public static String stripQuotes(String str) {
		if (str != null) {
			int len = str.length();
			// Strips only when there are at least three characters, so a bare pair of quotes comes
			// back unchanged. A quoted name such as "home" loses its outer quotes.
			if (len >= 3) {
				if (str.charAt(0) == '"' && str.charAt(len - 1) == '"') {
					str = str.substring(1, len - 1);
				}
			}
		}
		return str;
	}

	/**
	 * setTheme affects only views inflated afterwards, so this must run before the activity sets
	 * its content view.
	 */
	public static void applyTheme(Activity activity) {
		Window window = activity.getWindow();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		}
		boolean isFloating = window.isFloating();

		SharedPreferences prefs = activity.getSharedPreferences("org.belbevio.WifiControl.Prefs", Context.MODE_PRIVATE);
		// Theme 0 means light and any other stored value means dark. Pre-Lollipop devices and
		// floating windows get the DialogWhenLarge variant.
		int theme = prefs.getInt("managerThemeNew", 0);
		if (theme == 0) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !isFloating) {
				activity.setTheme(R.style.ThemeCompat_Light);
			} else {
				activity.setTheme(R.style.ThemeCompat_DialogWhenLarge_Light);
			}

		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !isFloating) {
				activity.setTheme(R.style.ThemeCompat_Dark);
			} else {
				activity.setTheme(R.style.ThemeCompat_DialogWhenLarge_Dark);
			}
		}
	}

	public static void showToast(Context context, int messageResId) {
		Toast.makeText(context, context.getString(messageResId), Toast.LENGTH_SHORT).show();
	}

	public static void showToastWithArgs(Context context, int messageResId, Object... args) {
		Toast.makeText(context, context.getString(messageResId, args), Toast.LENGTH_SHORT).show();
	}

	public static void showToastText(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Takes a format string rather than a resource id and shows the formatted text in a custom
	 * toast layout.
	 */
	public static void showLayoutToast(Context context, String format, Object... args) {
		LayoutInflater inflater = LayoutInflater.from(context);

		View toastView = inflater.inflate(R.layout.address_switch_toast, null);
		TextView textView = (TextView) toastView.findViewById(R.id.toast_text);
		textView.setText(String.format(format, args));

		Toast toast = new Toast(context);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(toastView);
		toast.show();
	}

	public static void setMenuItemState(Menu menu, int menuItemId, boolean visible, boolean enabled) {
		MenuItem mi = menu.findItem(menuItemId);
		if (mi != null) {
			mi.setVisible(visible);
			// A hidden item is always disabled too, and an id not found in the menu is ignored.
			mi.setEnabled(visible && enabled);
		}
	}

	public static void setViewVisibility(View view, int id, int visibility) {
		View child = view.findViewById(id);
		if (child != null) {
			child.setVisibility(visibility);
		}
	}

	public static void setViewsVisibility(View view, int[] ids, int visibility) {
		for (int id : ids) {
			View child = view.findViewById(id);
			if (child != null) {
				child.setVisibility(visibility);
			}
		}
	}

	public static void setViewsShown(View view, int[] ids, boolean shown) {
		setViewsVisibility(view, ids, shown ? View.VISIBLE : View.GONE);
	}

	public interface ItemFilter<T> {
		public boolean accept(T item);
	}

	/**
	 * Removes rejected items in place through the iterator, so the collection must support
	 * Iterator.remove.
	 */
	public static <T> void filterCollection(Collection<T> collection, ItemFilter<T> filter) {
		Iterator<T> it = collection.iterator();
		while (it.hasNext()) {
			T item = it.next();
			if (!filter.accept(item)) {
				it.remove();
			}
		}
	}

	public static boolean isSpecialDevice() {
		String product = Build.PRODUCT;
		if (product != null) {
			return false;
		} else {
			return false;
		}
	}

	/**
	 * Two nulls count as equal; exactly one null does not.
	 */
	public static boolean equalsNullable(String text1, String text2) {
		if (text1 == null && text2 == null) {
			return true;

		} else if (text1 == null || text2 == null) {
			return false;

		} else {
			return text1.equals(text2);
		}
	}

	public static int signalIconResId(int level) {
		if (level >= -55) {
			return R.drawable.signal_new_4;
		}
		if (level >= -70) {
			return R.drawable.signal_new_3;
		}
		if (level >= -85) {
			return R.drawable.signal_new_2;
		}
		return R.drawable.signal_new_1;
	}

	public static WifiManager getWifiManager(Context context) {
		Context appContext = context.getApplicationContext();
		return (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
	}

	/**
	 * Codes 0 to 3 map to the open, WEP, WPA and EAP labels; any other code gives an empty string.
	 */
	public static String authFeatureName(Context context, int code) {
		String result = "";

		switch (code) {
		case 0:
			result = context.getString(R.string.auth_features_open);
			break;

		case 1:
			result = context.getString(R.string.auth_features_wep);
			break;

		case 2:
			result = context.getString(R.string.auth_features_wpa);
			break;

		case 3:
			result = context.getString(R.string.auth_features_eap);
			break;
		}

		return result;
	}

	/**
	 * Null stays null; otherwise wraps the text in the double quotes that stripQuotes removes.
	 */
	public static String quote(String s) {
		return s != null ? "\"" + s + "\"" : null;
	}

	public static void setViewsEnabled(View view, int[] ids, boolean enabled) {
		for (int id : ids) {
			View child = view.findViewById(id);
			if (child != null) {
				child.setEnabled(enabled);
			}
		}
	}

	/**
	 * Uses the same cut-offs as pickSignalDrawable and signalIconResId: -55 dBm or above gives 4,
	 * and anything below -85 gives 1.
	 */
	public static int signalLevel(int rssi) {
		if (rssi >= -55) {
			return 4;
		}
		if (rssi >= -70) {
			return 3;
		}
		if (rssi >= -85) {
			return 2;
		}
		return 1;
	}

	/**
	 * Reads the resource as UTF-8 and ends every line with a newline, even a last line that had
	 * none. Returns null if reading fails and closes the stream in every case.
	 */
	public static CharSequence readRawText(Context context, int resId) {
		InputStream is = context.getResources().openRawResource(resId);
		try {
			StringBuilder sb = new StringBuilder();
			String line;

			BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			while ((line = reader.readLine()) != null) {
				sb.append(line);
				sb.append('\n');
			}
			return sb;

		} catch (UnsupportedEncodingException e) {

		} catch (IOException e) {

		} finally {
			try {
				is.close();

			} catch (IOException e) {
			}
		}

		return null;
	}

	/**
	 * Returns labels such as "40 MHz", and 80+80 MHz becomes "80+ MHz". Any width not listed,
	 * including 160 MHz, gives null.
	 */
	public static String channelWidthLabel(int channelWidth) {
		StringBuilder sb = new StringBuilder();
		switch (channelWidth) {
		case ScanResult.CHANNEL_WIDTH_20MHZ:
			sb.append(20);
			break;

		case ScanResult.CHANNEL_WIDTH_40MHZ:
			sb.append(40);
			break;

		case ScanResult.CHANNEL_WIDTH_80MHZ_PLUS_MHZ:
			sb.append(80);
			sb.append("+");
			break;

		case ScanResult.CHANNEL_WIDTH_80MHZ:
			sb.append(80);
			break;

		default:
			return null;
		}

		sb.append(" ").append("MHz");
		return sb.toString();
	}

	/**
	 * Encodes as UTF-8 form data, so spaces become '+'; returns null for null input or when
	 * encoding throws.
	 */
	public static String urlEncode(String plain) {
		String encoded = null;

		if (plain != null) {
			try {
				encoded = URLEncoder.encode(plain, "utf-8");

			} catch (Exception e) {

			}
		}
		return encoded;
	}

	/**
	 * Calls isNetworkSupported for the mobile type, looked up by name at run time. If the service
	 * is absent, the lookup or call fails, or the result is not a Boolean, it assumes a mobile
	 * connection exists.
	 */
	public static boolean hasMobileConnection(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			try {
				Method m = ConnectivityManager.class.getMethod("isNetworkSupported", int.class);
				Object res = m.invoke(cm, ConnectivityManager.TYPE_MOBILE);
				if (res instanceof Boolean) {
					return ((Boolean) res).booleanValue();
				}

			} catch (Exception x) {
				CrashLogger.logWarning("Util", "Cannot determine if has mobile connection", x);
			}
		}
		return true;
	}

	/**
	 * Reads like readRawText but applies a small markup: a line starting with "* " loses that
	 * prefix and is bolded, and a line starting with "- " only loses the prefix.
	 */
	public static CharSequence readRawStyledText(Context context, int resId) {
		InputStream is = context.getResources().openRawResource(resId);
		try {
			SpannableStringBuilder sb = new SpannableStringBuilder();
			String line;

			BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			while ((line = reader.readLine()) != null) {
				int pos = -1;
				StyleSpan markup = null;

				if (line.startsWith("* ")) {
					markup = new StyleSpan(Typeface.BOLD);
					line = line.substring(2);

				} else if (line.startsWith("- ")) {
					line = line.substring(2);
				}

				if (markup != null) {
					// The span runs from the old end over the line text only, stopping before the
					// newline; EXCLUSIVE_EXCLUSIVE keeps later appended text out of it.
					pos = sb.length();
				}

				sb.append(line);

				if (markup != null) {
					sb.setSpan(markup, pos, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}

				sb.append('\n');
			}
			return sb;

		} catch (UnsupportedEncodingException e) {

		} catch (IOException e) {

		} finally {
			try {
				is.close();

			} catch (IOException e) {
			}
		}

		return null;
	}

	/**
	 * The integer is read low byte first, the order WifiInfo reports, so 0x0100A8C0 gives
	 * 192.168.0.1.
	 */
	public static String formatIpAddress(int ipv4) {
		return Formatter.formatIpAddress(ipv4);
	}

	/**
	 * Returns null for null input or when decoding throws, for example on a malformed percent
	 * escape.
	 */
	public static String urlDecode(String encoded) {
		String res = null;
		if (encoded != null) {
			try {
				res = URLDecoder.decode(encoded, "utf-8");

			} catch (Exception e) {

			}
		}
		return res;
	}

	public static String formatLinkSpeed(int mbps) {
		if (mbps > 3500) {
			// Implausibly high speeds are shown as 54 Mbps
			mbps = 54;
		}
		// For example 4000 is shown as "54 Mbps", while 3500 itself passes through unchanged.
		return String.valueOf(mbps) + " Mbps";
	}

	/**
	 * Frequencies in MHz from 4900 to 5900 try the 5 GHz formulas first. When those return -1, the
	 * 2.4 GHz table below gives 0, so 0 means unknown. For example 2437 gives channel 6 and 2484
	 * gives channel 14.
	 */
	public static int channelFromFrequency(int freq) {
		if (freq >= 4900 && freq <= 5900) {
			int channelFromFiveGHz = WifiUtils.channelFromFiveGHz(freq);
			if (channelFromFiveGHz > 0) {
				return channelFromFiveGHz;
			}
		}

		int result;
		switch (freq) {
		case 2412:
			result = 1;
			break;
		case 2417:
			result = 2;
			break;
		case 2422:
			result = 3;
			break;
		case 2427:
			result = 4;
			break;
		case 2432:
			result = 5;
			break;
		case 2437:
			result = 6;
			break;
		case 2442:
			result = 7;
			break;
		case 2447:
			result = 8;
			break;
		case 2452:
			result = 9;
			break;
		case 2457:
			result = 10;
			break;
		case 2462:
			result = 11;
			break;
		case 2467:
			result = 12;
			break;
		case 2472:
			result = 13;
			break;
		case 2484:
			result = 14;
			break;
		default:
			result = 0;
			break;
		}
		return result;
	}

	/**
	 * Channels are 5 MHz apart, and integer division rounds off-grid frequencies down, so 5182
	 * gives 36 just as 5180 does, and 5745 gives 149. Frequencies in gaps such as 5321 to 5499
	 * return -1.
	 */
	private static int channelFromFiveGHz(int frequency) {
		// Channel ranges of the 4.9 / 5 GHz bands
		if (frequency >= 4915 && frequency <= 4980) {
			// For example 4920 gives 1 plus 183, which is channel 184.
			return (frequency - 4915) / 5 + 183;
		}
		if (frequency >= 5170 && frequency <= 5320) {
			return (frequency - 5170) / 5 + 34;
		}
		if (frequency >= 5500 && frequency <= 5825) {
			return (frequency - 5500) / 5 + 100;
		}
		return -1;
	}
}
