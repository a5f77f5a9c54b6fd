/*
 * Controls the Wi-Fi hotspot through hidden WifiManager methods found by reflection: it reads the
 * hotspot state, toggles or disables it, and picks a settings screen for tethering.
 * ensureApMethods looks up the two methods once per process and caches them in static fields under
 * the class lock. The state, toggle, disable and availability calls all go through it first, and
 * each returns an error code when the methods are absent. Toggling stores the Wi-Fi client state
 * in the "WifiTetherWidgetPrefs" preferences before it switches Wi-Fi off to start the hotspot.
 * When stopping the hotspot, it reads that value back to decide whether to turn Wi-Fi on again.
 * isWifiApAvailable reports the hotspot as unavailable from Android O on, without trying
 * reflection.
 */
package org.belbevio.WifiManager;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.lang.reflect.Method;
import java.util.List;

public class WifiApHelper {
	/**
	 * Set before the lookup runs, so a failed lookup is never retried for the life of the process.
	 */
	private static boolean reflectionTried;
	/**
	 * Both method fields stay null, or partly null, when the lookup fails; ensureApMethods then
	 * returns false.
	 */
	private static Method getWifiApStateMethod;
	private static Method setWifiApEnabledMethod;
	private static Intent tetherSettingsIntent;
	
	/**
	 * Returns the hotspot state with any offset of 10 removed, or -1 when the methods are missing,
	 * the call throws, or the result is not an Integer.
	 */
	public static int getWifiApStateValue(WifiManager wm) {
		if (ensureApMethods(wm)) {
			try {
				Object res = getWifiApStateMethod.invoke(wm);
				
				if (res instanceof Integer) {
					int value = ((Integer) res).intValue();
					
					// Values of 10 and above are folded down, so 13 and 3 both come back as 3;
					// callers compare only against the small numbers.
					if (value >= 10) {
						value -= 10;
					}
					
					return value;
				}
			}
			catch (Exception x) {
			}
		}
		
		return -1;
	}
	
	/**
	 * Uses the same preferences file as WifiTetherPrefs; commit writes synchronously, so the value
	 * is stored before Wi-Fi is switched off.
	 */
	private static void savePrevWifiState(Context context, int prev_state) {
		SharedPreferences prefs = context.getSharedPreferences("WifiTetherWidgetPrefs", Context.MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putInt("PrevWifiState", prev_state);
				ed.commit();
			}
		}
	}
	
	/**
	 * Availability below Android O means only that both reflected methods were found; a null
	 * WifiManager also counts as unavailable.
	 */
	public static boolean isWifiApAvailable(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			return false;
		}
		else {
			WifiManager wm = WifiUtils.getWifiManager(context);
			if (wm == null) {
				return false;
			}
			return ensureApMethods(wm);
		}
	}
	
	/**
	 * Toggle wifi tether and return the new state
	 */
	public static int toggleWifiAp(Context context) {
		WifiManager wm = WifiUtils.getWifiManager(context);
		if (wm == null) {
			return 4;
		}
		
		// Return codes: 0 when the disable call reports true, 2 when the enable call reports true,
		// -1 when it reports false or the state is not handled, and 4 when there is no
		// WifiManager, no methods, or an exception.
		if (ensureApMethods(wm)) {
			// AP state with the 10 offset removed: 1 = disabled, 3 = enabled, 4 = failed
			int state = getWifiApStateValue(wm);
			
			try {
				Object ret;

				switch (state) {
				case 3:
					ret = setWifiApEnabledMethod.invoke(wm, (WifiConfiguration) null, false);
					
					// Wi-Fi is restored whether or not the disable call succeeded, and only if it
					// was enabled or enabling when the hotspot was started.
					int prev_state = getPrevWifiState(context);
					if (prev_state == WifiManager.WIFI_STATE_ENABLED ||
						prev_state == WifiManager.WIFI_STATE_ENABLING) {
						wm.setWifiEnabled(true);
					}
					
					if (ret instanceof Boolean && (Boolean) ret) {
						return 0;
					}
					return -1;

				// -1 here is the "unknown" result of getWifiApStateValue, so a hotspot whose state
				// can't be read is treated as off and gets started.
				case -1:
				case 1:
				case 4:
					// The Wi-Fi state must be saved and Wi-Fi turned off before the hotspot is
					// enabled, because the later disable branch depends on this saved value.
					int prev_wifi_state = wm.getWifiState();
					savePrevWifiState(context, prev_wifi_state);
					
					if (prev_wifi_state == WifiManager.WIFI_STATE_ENABLED ||
						prev_wifi_state == WifiManager.WIFI_STATE_ENABLING) {
						wm.setWifiEnabled(false);
					}
					
					ret = setWifiApEnabledMethod.invoke(wm, (WifiConfiguration) null, true);
					if (ret instanceof Boolean && (Boolean) ret) {
						return 2;
					}
					return -1;

				// Other states, such as 0 or 2, start no action and return -1.
				default:
					return -1;
				}
			}
			catch (Exception x) {
				CrashLogger.logWarning("WifiTether", "Error changing AP state", x);
				return 4;
			}
		}
		
		return 4;
	}
	
	/**
	 * Acts only in states 2 or 3 and returns -1 in any other state; returns 4 when the methods are
	 * missing or the call throws.
	 */
	public static int disableWifiAp(WifiManager wm) {
		if (ensureApMethods(wm)) {
			int state = getWifiApStateValue(wm);
			
			try {
				Object ret;

				switch (state) {
				case 2:
				case 3:
					ret = setWifiApEnabledMethod.invoke(wm, (WifiConfiguration) null, false);
					if (ret instanceof Boolean && (Boolean) ret) {
						return 0;
					}
					break;
				}
			}
			catch (Exception x) {
				CrashLogger.logWarning("WifiTether", "Error changing AP state", x);
				return 4;
			}
			
			return -1;
		}
		
		return 4;
	}
	
    /**
     * Return an Intent that can be used to bring up the Android preferences
     * that control tethering and AP. This checks to make sure there's
     * a receiver for the tethering settings in the system, and falls back
     * to the general wireless settings otherwise.
     * 
     * @return an Intent for tethering preferences, or for wireless settings
     */
	public static Intent getTetherSettingsIntent(Context context) {
        // The choice is made once and cached for the process, so a settings app installed later is
        // not detected.
        synchronized (WifiApHelper.class) {
            if (tetherSettingsIntent == null) {
                // See if the tethering settings activity exists
                Intent pref_intent = new Intent();
                pref_intent.setClassName("com.android.settings",
                        "com.android.settings.TetherSettings");

                List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(
                        pref_intent, 0);
                // An empty or null result means no activity answers the explicit TetherSettings
                // component.
                if (list != null && list.size() != 0) {
                    tetherSettingsIntent = pref_intent;
                } else {
                    // Fallback to a "go to general wireless settings" intent
                    tetherSettingsIntent = new Intent(
                            android.provider.Settings.ACTION_WIRELESS_SETTINGS);
                }
            }
            return tetherSettingsIntent;
        }
    }

	/**
	 * The lookup uses the class of the first WifiManager passed in; later calls reuse the result
	 * even for other instances.
	 */
	private static boolean ensureApMethods(WifiManager wm) {
		synchronized (WifiApHelper.class) {
			if (!reflectionTried) {
				reflectionTried = true;

				Class<?> wmclazz;
				
				try {
					wmclazz = wm.getClass();
					getWifiApStateMethod = wmclazz.getDeclaredMethod("getWifiApState"); //$NON-NLS-1$
					setWifiApEnabledMethod = wmclazz.getDeclaredMethod("setWifiApEnabled", new Class[] { WifiConfiguration.class, Boolean.TYPE, }); //$NON-NLS-1$
				}
				catch (NoSuchMethodException x) {
				}
			}
			
			return getWifiApStateMethod != null && setWifiApEnabledMethod != null;
		}
	}
	
	private static int getPrevWifiState(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("WifiTetherWidgetPrefs", Context.MODE_PRIVATE);

		if (prefs != null) {
			// With no saved value, the default is disabled, so stopping the hotspot leaves Wi-Fi
			// off.
			return prefs.getInt("PrevWifiState", WifiManager.WIFI_STATE_DISABLED);
		}
		
		return WifiManager.WIFI_STATE_DISABLED;
	}
}
