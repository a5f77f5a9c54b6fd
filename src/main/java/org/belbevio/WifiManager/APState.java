/*
 * Models one snapshot of the device's Wi-Fi and access-point state, including a state code, SSID,
 * BSSID, signal level, IPv4 address, link speed, network id and channel. It fills itself from
 * WifiManager and WifiInfo, or from fixed sample values when SampleNetworks.get() returns
 * non-null. initCurrentState maps the adapter state and then hands off to initFromDetailedState,
 * which maps the platform's detailed connection state onto the AP_* codes and then applies several
 * overrides. Only state, ssid, level and addr travel through a Parcel. The expected-scan fields
 * let callers mark one network (SSID plus optional id) that scan items are matched against until
 * cleared.
 */
package org.belbevio.WifiManager;

import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.Formatter;

import java.util.Locale;

import org.belbevio.WifiManager.util.WifiCompat;

public class APState implements Parcelable {
	private static final String TAG = "APState";
	
	//
	// Attributes
	
	public int state;
	/**
	 * Holds the state from before the latest update; initCurrentState sets it equal to state, so a
	 * fresh read shows no transition.
	 */
	public int prevState;
	public String ssid;
	public String bss;
	/**
	 * SSID of the scan item callers are waiting for; null means no expected scan is pending.
	 */
	private String expectedSsid;
	/**
	 * Negative means isExpectedScan matches on SSID alone; otherwise the network id must match
	 * too.
	 */
	private int expectedNetworkId = -1;
	/**
	 * Signal in dBm as reported by WifiInfo or a broadcast; -200 marks no signal and is restored
	 * whenever the state becomes not connected or scanning.
	 */
	public int level;
	/**
	 * IPv4 address in the int form WifiInfo returns, printed through Formatter.formatIpAddress; 0
	 * means no address.
	 */
	public int addr;
	public int network_id;
	public int speed;
	
	/**
	 * Channel derived from the reported frequency; -1 from the public constructor until a WifiInfo
	 * has been read.
	 */
	public int channel;
	public boolean channelIs5GHz;

	/**
	 * Codes below AP_NOT_CONNECTED describe the adapter itself; isWifiEnabled relies on every AP_*
	 * code being 10 or higher.
	 */
	public static final int WIFI_DISABLED = 1;
	public static final int WIFI_ENABLING = 2;
	public static final int WIFI_DISABLING = 3;
	
	public static final int AP_NOT_CONNECTED = 10;
	
	public static final int AP_CONNECTING = 11;
	public static final int AP_AUTHENTICATING = 12;
	public static final int AP_AUTH_ERROR = 13;
	public static final int AP_GETTING_IP_ADDRESS = 14;
	public static final int AP_CONNECTED = 15;
	public static final int AP_CONNECTION_FAILED = 16;
	public static final int AP_DISCONNECTING = 17;
	public static final int AP_SUSPENDED = 18;
	public static final int AP_IDLE = 19;
	public static final int AP_SCANNING = 20;
	
	//
	// Constructor and Parcelable stuff
	
	public APState() {
		state = WIFI_DISABLED;
		prevState = 0;
		ssid = null;
		bss = null;
		expectedSsid = null;
		level = -200; // No signal
		addr = 0;
		network_id = -1;
		channel = -1;
		channelIs5GHz = false;
	}
	
	/**
	 * receivedLevel overrides the WifiInfo RSSI when non-zero; pass 0 to use the RSSI from
	 * WifiInfo.
	 */
	public static APState getCurrent(WifiManager mgr, int level) {
		APState state = new APState();
		state.initCurrentState(mgr, level);
		return state;
	}
	
	/**
	 * Reads the fields in the exact order writeToParcel writes them. It does not run the public
	 * constructor, so fields not read here keep Java defaults (network_id 0, channel 0), except
	 * expectedNetworkId, whose field initializer sets it to -1.
	 */
	private APState(Parcel src) {
		state = src.readInt();
		ssid = src.readString();
		level = src.readInt();
		addr = src.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(state);
		dest.writeString(ssid);
		dest.writeInt(level);
		dest.writeInt(addr);
	}
	
    /**
     * createFromParcel and newArray both delegate to the two helper methods above them.
     */
    public static final Creator<APState> CREATOR = new Parcelable.Creator<APState>() {
    	public APState[] newStateArray(int size) {
    		return new APState[size];
    	}
    	
    	public APState readState(Parcel from) {
    		return new APState(from);
    	}
    	
        public APState createFromParcel(Parcel in) {
            return readState(in);
        }

        public APState[] newArray(int size) {
            return newStateArray(size);
        }
    };
    
    /**
     * A level of 0 means no level was received, so the RSSI comes from WifiInfo.
     */
    public void initCurrentState(WifiManager mgr) {
    	initCurrentState(mgr, 0);
    }
    
	public void initCurrentState(WifiManager mgr, int receivedLevel) {
		// Only WIFI_STATE_ENABLED goes on to read connection details; WIFI_STATE_UNKNOWN and
		// DISABLED both fall to the default and become WIFI_DISABLED.
		final int currentState = mgr.getWifiState();

		CrashLogger.logInfo(TAG, "initCurrentState: getCurrentState = " + currentState);
		
		switch (currentState) {
		case WifiManager.WIFI_STATE_ENABLED:
			state = AP_NOT_CONNECTED;
			break;
			
		case WifiManager.WIFI_STATE_ENABLING:
			state = WIFI_ENABLING;
			break;
			
		case WifiManager.WIFI_STATE_DISABLING:
			state = WIFI_DISABLING;
			break;
	        
		default:
			state = WIFI_DISABLED;
			break;
		}
		
		//
		// Reset everything
		
		ssid = null;
		expectedSsid = null;
		bss = null;
		// Equal to state, so listeners comparing the two see no change after a full re-read.
		prevState = state;
		
		//
		// The detailed state
		
		if (currentState == WifiManager.WIFI_STATE_ENABLED) {
	        // getConnectionInfo can return null, in which case the state stays AP_NOT_CONNECTED
	        // with every identity field cleared.
	        WifiInfo wi = mgr.getConnectionInfo();
	        
	        if (wi != null) {
	        	// The detailed state is derived from the supplicant state, because no NetworkInfo
	        	// broadcast is at hand here.
	        	final NetworkInfo.DetailedState det = WifiInfo.getDetailedStateOf(wi.getSupplicantState());
	        	
	        	initFromDetailedState(wi, det, receivedLevel);
	        }
		}
	}

	/**
	 * A null WifiInfo leaves every field unchanged.
	 */
	public void initFromDetailedState(WifiInfo wi) {
    	if (wi != null) {
    		initFromDetailedState(wi, WifiInfo.getDetailedStateOf(wi.getSupplicantState()));
    	}
	}
	
	public void initFromDetailedState(WifiInfo wi, NetworkInfo.DetailedState det) {
		initFromDetailedState(wi, det, 0);
	}
	
	public void initFromDetailedState(WifiInfo wi, NetworkInfo.DetailedState det, int receivedLevel) {
		// In sample mode the real WifiInfo is ignored and the fixed sample values apply instead.
		final SampleNetworks sampleNetworks = SampleNetworks.get();
		
		if (sampleNetworks != null) {
			initFromMock(sampleNetworks);
			return;
		}
		
		final String wiSsid = wi.getSSID();
		final int wiRssi = wi.getRssi();
		
		// A non-zero receivedLevel wins. Otherwise an RSSI of -127 or -200 keeps the old level, so
		// a momentary bad reading does not blank the signal bar.
		if (receivedLevel != 0) {
			level = receivedLevel;
		}
		else if (wiRssi == -127 || wiRssi == -200) {
			// Invalid rssi values are ignored
			CrashLogger.logInfo(TAG, "Bad rssi value: %d", Integer.valueOf(wiRssi));
		}
		else {
			level = wiRssi;
		}

		ssid = WifiUtils.stripQuotes(wiSsid);
		bss = wi.getBSSID();
		addr = wi.getIpAddress();
		speed = wi.getLinkSpeed();
		network_id = wi.getNetworkId();
		
		// Marked 5 GHz only when a channel was derived and the frequency is at least 4900 MHz; for
		// example, 5180 MHz counts as 5 GHz, while 2437 MHz does not.
		final int freq = WifiCompat.getFreq(wi);
		channel = WifiUtils.channelFromFrequency(freq);
		channelIs5GHz = channel > 0 && freq >= 4900;
        
		CrashLogger.logInfo(TAG, "() initFromDetailedState: det = %s, wi = [%s], level = %d, ssid = %s, bssid = %s, addr = %s",
    			det,
    			wi,
    			Integer.valueOf(level),
    			ssid,
    			bss,
    			Formatter.formatIpAddress(addr));
		
		// Pin implausible link speeds to 54
        if (speed > 0 && speed > 3500) {
            speed = 54;
        }
        
        // Detailed states not handled in this chain leave state at whatever value it held before
        // the call.
        if (det == NetworkInfo.DetailedState.AUTHENTICATING) {
        	state = AP_AUTHENTICATING;
        }
        else if (det == NetworkInfo.DetailedState.CONNECTING) {
        	state = AP_CONNECTING;
        }
        else if (det == NetworkInfo.DetailedState.OBTAINING_IPADDR) {
        	state = AP_GETTING_IP_ADDRESS;
        }
        else if (det == NetworkInfo.DetailedState.CONNECTED) {
        	state = AP_CONNECTED;
        }
        else if (det == NetworkInfo.DetailedState.SUSPENDED) {
        	state = AP_SUSPENDED;
        }
        else if (det == NetworkInfo.DetailedState.IDLE) {
        	state = AP_IDLE;
        }
        else if (det == NetworkInfo.DetailedState.SCANNING) {
        	state = AP_SCANNING;
        }
        else if (det == NetworkInfo.DetailedState.DISCONNECTED) {
        	state = AP_NOT_CONNECTED;
        }
        else if (det == NetworkInfo.DetailedState.DISCONNECTING) {
        	state = AP_DISCONNECTING;
        }
        else if (det == NetworkInfo.DetailedState.FAILED) {
        	state = AP_CONNECTION_FAILED;
        }
        
        // Having an IP address means the connection is complete
        if (addr != 0 && (state == AP_GETTING_IP_ADDRESS || state == AP_AUTHENTICATING)) {
        	// For example, an AUTHENTICATING report that already carries a non-zero address is
        	// shown as connected.
        	state = AP_CONNECTED;
        }
        
        // Treat placeholder SSIDs as not connected
        if (ssid != null && ssid.equals("0x")) {
            // Clears the same fields as the unknown-SSID case below, and the not-connected block
            // after that then resets the level as well.
            state = AP_NOT_CONNECTED;
            ssid = null;
            bss = null;
            network_id = -1;
        }
        if (ssid != null && ssid.startsWith("<unknown")) {
            state = AP_NOT_CONNECTED;
            ssid = null;
            bss = null;
            network_id = -1;
        }
        
        // Runs after all the overrides, so any path that reaches these states ends with no
        // identity and a level of -200, and isCurrent cannot match a scan item.
        if (state == AP_NOT_CONNECTED || state == AP_SCANNING) {
        	ssid = null;
        	bss = null;
        	network_id = -1;
        	level = -200;
        }
	}
	
	/**
	 * Fixed sample snapshot; the sampleNetworks argument is not read here.
	 */
	public void initFromMock(SampleNetworks sampleNetworks) {
		state = AP_CONNECTED;
		ssid = "ASUS 802ac";
		network_id = 1;
		expectedSsid = null;
		level = -47;
		// formatIpAddress reads the low byte first, so this prints as 192.168.0.100.
		addr = 192 | (168 << 8) | (0 << 16) | (100 << 24);
		speed = 54;
		bss = "00:E0:18:04:05:06";
	}

	/**
	 * For example, WIFI_ENABLING (2) gives false, while AP_SCANNING (20) gives true.
	 */
	public boolean isWifiEnabled() {
		return state >= AP_NOT_CONNECTED;
	}

    /**
     * Codes without a case, such as AP_DISCONNECTING (17), print as their number, here "17".
     */
    private static String stateToString(int state) {
    	String s;
    	
    	switch (state) {
    	case WIFI_DISABLED:
    		s = "WiFi disabled";
    		break;
    	case WIFI_ENABLING:
    		s = "WiFi enabling";
    		break;
    	case WIFI_DISABLING:
    		s = "WiFi disabling";
    		break;
    	case AP_CONNECTED:
    		s = "Connected";
    		break;
    	case AP_NOT_CONNECTED:
    		s = "Not connected";
    		break;
    	case AP_CONNECTING:
    		s = "Connecting";
    		break;
    	case AP_AUTHENTICATING:
    		s = "Authenticating";
    		break;
    	case AP_AUTH_ERROR:
    		s = "AuthError";
    		break;
    	case AP_GETTING_IP_ADDRESS:
    		s = "GettingIP";
    		break;
    	case AP_CONNECTION_FAILED:
    		s = "ConnFailed";
    		break;
    	case AP_SCANNING:
    		s = "Scanning";
    		break;
    	default:
    		s = String.valueOf(state);
    		break;
    	}
    	
    	return s;
    }
    
	@Override
	public String toString() {
		// Locale.US keeps the %d level in ASCII digits on any device locale.
		return String.format(Locale.US, "State: %s, ssid: %s, bss: %s, level: %d",
				stateToString(state),
				ssid,
				bss,
				Integer.valueOf(level));
	}

	//
	// Scan related
	
	public boolean isPrivateIPAddress() {
		// True only while connected with an address whose text starts with 169.254.; every other
		// case returns false.
		if (state == APState.AP_CONNECTED && addr != 0) {
			final String ip = Formatter.formatIpAddress(addr);
			if (ip != null && ip.startsWith("169.254.")) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Both the SSID and the BSSID must be known and equal; a null current SSID never matches.
	 */
	public boolean isCurrent(String ssid, String bss) {
		return (this.ssid != null && this.ssid.equals(ssid))
				&& (this.bss != null && this.bss.equals(bss));
	}
	
	public boolean isCurrent(APList.Item item) {
		// While authenticating or after an auth error, the SSID and BSSID may be incomplete, so
		// the match uses the configured network id, which must be non-negative.
		if (state == APState.AP_AUTHENTICATING || state == APState.AP_AUTH_ERROR) {
			return network_id >= 0 && network_id == item.networkId;
		}
		else {
			return isCurrent(item.ssid, item.bss);
		}
	}
	
	/**
	 * Returns true only when a pending expectation was actually dropped, so callers notify
	 * listeners once.
	 */
	boolean clearExpectedScanImpl() {
		if (expectedSsid != null) {
			CrashLogger.logInfo(TAG, "clearExpectedScan");
			expectedSsid = null;
			return true;
		}
		return false;
	}
	
	/**
	 * Example: with expectedSsid "Home" and id -1, every item named "Home" matches; with id 3,
	 * only the "Home" item with networkId 3 matches.
	 */
	public boolean isExpectedScan(APList.Item item) {
		return expectedSsid == null
				? false
				: expectedSsid.equals(item.ssid)
					? (expectedNetworkId >= 0 ? expectedNetworkId == item.networkId : true)
					: false;
	}
	
	/**
	 * Overwrites any earlier expectation; nothing is notified until it is cleared.
	 */
	void setExpectedScanImpl(int networkId, String targetSsid) {
		CrashLogger.logInfo(TAG, "setExpectedScan");
		expectedSsid = targetSsid;
		expectedNetworkId = networkId;
	}
}
