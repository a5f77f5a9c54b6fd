/*
 * Holds one app widget's settings and stores them in the "ApStateWidget" preferences file under
 * keys suffixed with the widget id, for example Style7 for widget 7. save() writes every field
 * plus a WidgetPresent marker, load() fills the fields only when that marker exists, and
 * clearWidget() removes all six keys. The security type is stored as a name and mapped back to a
 * number.
 */
package org.belbevio.WifiManager;

import android.content.Context;
import android.content.SharedPreferences;

public class ApStateWidgetState {
    public int widgetId = -1;
    
    public String networkSsid = null;
    public int securityType = -1;
    public boolean showDescription = false;
    public int style = 0;
    public int alpha = 255;
    
    // Placeholder key material, the real bytes are supplied separately
    public static final byte[] keyData = new byte[98];
    
    /**
     * Maps the stored name to a number from 0 to 3; null or an unknown name gives -1.
     */
    private int parseSecurityType(String value) {
        if (value != null) {
            switch (value) {
            case "open":
                return 0;
            case "wep":
                return 1;
            case "wpa":
                return 2;
            case "eap":
                return 3;
            }
        }
        return -1;
    }
    
    /**
     * Inverse of parseSecurityType; any other number gives null. putString with null removes the
     * key, and load then reads the type back as -1.
     */
    private String securityToString(int value) {
        switch (value) {
        case 0:
            return "open";
        case 1:
            return "wep";
        case 2:
            return "wpa";
        case 3:
            return "eap";
        }
        return null;
    }

    public static void clearWidget(Context context, int widgetId) {
        SharedPreferences prefs = context.getSharedPreferences("ApStateWidget", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String tag = String.valueOf(widgetId);
                editor.remove("Style" + tag);
                editor.remove("Alpha" + tag);
                editor.remove("NetworkSSID" + tag);
                editor.remove("NetworkSecurity" + tag);
                editor.remove("Description" + tag);
                editor.remove("WidgetPresent" + tag);
                editor.commit();
            }
        }
    }

    /**
     * Returns false and leaves every field unchanged when the marker is absent. Individual missing
     * keys take the same defaults as the field initializers.
     */
    public boolean load(Context context, int widgetId) {
        SharedPreferences prefs = context.getSharedPreferences("ApStateWidget", Context.MODE_PRIVATE);
        if (prefs != null) {
            String tag = String.valueOf(widgetId);
            if (prefs.getBoolean("WidgetPresent" + tag, false)) {
                this.widgetId = widgetId;
                this.style = prefs.getInt("Style" + tag, 0);
                this.alpha = prefs.getInt("Alpha" + tag, 255);
                this.networkSsid = prefs.getString("NetworkSSID" + tag, null);
                this.securityType = parseSecurityType(
                        prefs.getString("NetworkSecurity" + tag, null));
                this.showDescription = prefs.getBoolean("Description" + tag, false);
                return true;
            }
        }
        return false;
    }

    /**
     * commit() writes synchronously. widgetId is recorded even if no editor was obtained.
     */
    public void save(Context context, int widgetId) {
        SharedPreferences prefs = context.getSharedPreferences("ApStateWidget", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String tag = String.valueOf(widgetId);
                
                editor.putInt("Style" + tag, this.style);
                editor.putInt("Alpha" + tag, this.alpha);
                editor.putString("NetworkSSID" + tag, this.networkSsid);
                editor.putString("NetworkSecurity" + tag, securityToString(this.securityType));
                editor.putBoolean("Description" + tag, this.showDescription);
                editor.putBoolean("WidgetPresent" + tag, true);
                
                editor.commit();
            }
        }
        this.widgetId = widgetId;
    }
}
