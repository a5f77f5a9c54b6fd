/*
 * Connects the phone to the Wi-Fi network whose SSID is stored in a widget's saved state, and
 * shows each step as a row in a list. onCreate loads that SSID from the widget id in the intent.
 * If Wi-Fi is already on, it posts MSG_WHAT_JUST_CONNECT at once. Otherwise it turns Wi-Fi on and
 * waits for the ENABLED broadcast, which posts MSG_WHAT_ENABLED_CONNECT after 500 ms. Both
 * messages reach switchToNetwork through handleMessage. One Handler runs all the timers (watchdog
 * and finish), APStateWatcher callbacks shorten the finish once connected, and onPause cancels
 * every pending message and unregisters the receiver and the watcher.
 */
package org.belbevio.WifiManager;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import org.belbevio.WifiManager.best.BestNetworkSwitcher;

/**
 * Acts as its own Handler callback, AP state listener and connector host; the connector gets its
 * Context and WifiManager from the connectorGet methods below.
 */
public class ApStateWidgetSwitcherActivity extends Activity
		implements
			Handler.Callback,
			APStateWatcher.Listener,
			NetworkConnector.ConnectorCallbacks {
	private static final String TAG = "ApStateWidgetSwitcherActivity";
	
	public static final String WIDGET_ID_EXTRA = "widget_id";
	
	/**
	 * ENABLED_CONNECT falls through into JUST_CONNECT in handleMessage, so both end in
	 * switchToNetwork; ENABLED_CONNECT first marks the "enabling" row as done.
	 */
	private static final int MSG_WHAT_FINISH = 0;
	private static final int MSG_WHAT_ENABLED_CONNECT = 1;
	private static final int MSG_WHAT_JUST_CONNECT = 2;
	private static final int MSG_WHAT_WATCHDOG = 3;
	private static final int MSG_WHAT_CONNECT_SCAN = 4;

	/**
	 * Delays in milliseconds. After a successful connect call the screen closes at most 15000 +
	 * 5000 = 20000 ms later, or 500 ms after AP_CONNECTED arrives.
	 */
	private static final int TIMEOUT_ENABLED_CONNECT = 500;
	private static final int TIMEOUT_FINISH_SHORT = 500;
	private static final int TIMEOUT_FINISH_LONG = 5000;
	private static final int TIMEOUT_WATCHDOG = 15000;
	
	private ApStateWidgetState mWidgetState;
	private WifiManager mWifiManager;
	private BroadcastReceiver mReceiver;
	/**
	 * True only from the enableWiFi call until the first ENABLED broadcast, so later broadcasts
	 * cannot post a second connect.
	 */
	private boolean mIsWaitingForEnabled;
	private Handler mHandler;
	private LinearLayout mTable;
	private View mButtonWrapper;
	private String mNeedSSID;
	/**
	 * Set once a connect attempt starts; it blocks re-entry into switchToNetwork and decides
	 * whether AP state callbacks act at all.
	 */
	private boolean mIsSwitching;
	private NetworkConnector mConnector;
	private APStateWatcher mWatcher;
	/**
	 * Assigned only on the already-connected path, which is also the only path that makes the
	 * disconnect/disable button row visible.
	 */
	private int mCurrentConnectedNetworkId;

	@Override
	public Context connectorGetContext() {
		return this;
	}

	@Override
	public WifiManager connectorGetWifiManager() {
		return mWifiManager;
	}

	/**
	 * The immediacy argument is ignored; a scan is always requested right away.
	 */
	@Override
	public void connectorStartScan(int immediately) {
		mWifiManager.startScan();
	}

	@Override
	public void connectorSetScanState(int scanState, String ssid) {
	}

	@Override
	public void connectorUpdateNetworks() {
	}

	/**
	 * Appends a finished step: a new row under the earlier rows, showing an icon instead of a
	 * spinner.
	 */
	private void addItemWithImage(int text, int image) {
		LayoutInflater inflater = getLayoutInflater();
		
		View item = inflater.inflate(R.layout.apstate_switcher_item, mTable, false);

		TextView t = (TextView) item.findViewById(R.id.apstate_switcher_message);
		t.setText(text);
		
		ImageView i = (ImageView) item.findViewById(R.id.apstate_switcher_image);
		i.setImageResource(image);
		i.setVisibility(View.VISIBLE);
		
		mTable.addView(item);
	}
	
	/**
	 * Appends a step still in progress; replaceItemWithImage later turns this row's spinner into
	 * an icon.
	 */
	private void addItemWithProgress(int text) {
		LayoutInflater inflater = getLayoutInflater();
		
		View item = inflater.inflate(R.layout.apstate_switcher_item, mTable, false);
		
		TextView t = (TextView) item.findViewById(R.id.apstate_switcher_message);
		t.setText(text);

		ProgressBar p = (ProgressBar) item.findViewById(R.id.apstate_switcher_progress);
		p.setVisibility(View.VISIBLE);

		mTable.addView(item);
	}

	/**
	 * Always edits the newest row, the one addItemWithProgress added last; on an empty table it
	 * does nothing.
	 */
	private void replaceItemWithImage(int text, int image) {
		int childCount = mTable.getChildCount();
		if (childCount > 0) {
			View item = mTable.getChildAt(childCount - 1);
			
			TextView t = (TextView) item.findViewById(R.id.apstate_switcher_message);
			t.setText(text);
			
			ProgressBar p = (ProgressBar) item.findViewById(R.id.apstate_switcher_progress);
			p.setVisibility(View.INVISIBLE);
			
			ImageView i = (ImageView) item.findViewById(R.id.apstate_switcher_image);
			i.setImageResource(image);
			i.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Turns the access point off before Wi-Fi is enabled, and returns setWifiEnabled's result. It
	 * returns false when there is no WifiManager.
	 */
	private boolean enableWiFi() {
		if (mWifiManager != null) {
			WifiApHelper.disableWifiAp(mWifiManager);
			return mWifiManager.setWifiEnabled(true);
		}
		return false;
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case MSG_WHAT_FINISH:
			finish();
			return true;

		case MSG_WHAT_ENABLED_CONNECT:
			replaceItemWithImage(
					R.string.apstate_switch_wifi_enabled,
					R.drawable.apstate_icon_connected);
		case MSG_WHAT_JUST_CONNECT:
			switchToNetwork();
			return true;
			
		case MSG_WHAT_WATCHDOG:
			watchdog();
			return true;
			
		case MSG_WHAT_CONNECT_SCAN:
			mWifiManager.startScan();
			return true;
		}
		
		return false;
	}

	/**
	 * Cancels the watchdog, pending scans and any earlier finish, so only the latest delay counts.
	 * For example, AP_CONNECTED inside the 20000 ms window replaces that finish with one at 500
	 * ms, and no timeout row appears.
	 */
	private void postFinish(int delay) {
		mHandler.removeMessages(MSG_WHAT_WATCHDOG);
		mHandler.removeMessages(MSG_WHAT_CONNECT_SCAN);
		mHandler.removeMessages(MSG_WHAT_FINISH);
		mHandler.sendEmptyMessageDelayed(MSG_WHAT_FINISH, delay);
	}
	
	private void switchToNetwork() {
		CrashLogger.logInfo(TAG, "switchToNetwork %s", mNeedSSID);
		
		// The wait for Wi-Fi to turn on is over, so the receiver is no longer needed; later calls
		// see null and skip this.
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
			mReceiver = null;
		}
		
		if (mIsSwitching) {
			CrashLogger.logInfo(TAG, "AlreadySwitching, return");
			return;
		}
		
		/*
		 * Check if we are connected already
		 */
		
		boolean isConnected = false;
		
		WifiInfo wi = mWifiManager.getConnectionInfo();
		if (wi != null) {
			int ipAddress = wi.getIpAddress();
			SupplicantState supState = wi.getSupplicantState();
			DetailedState dstate = WifiInfo.getDetailedStateOf(supState);
			CrashLogger.logInfo(TAG, "Current connection: %s, %s, %s, %s", wi, Formatter.formatIpAddress(ipAddress), supState, dstate);
			
			/*
			 * Override the state with CONNECTED if it's either AUTH or DHCP
			 * and the IP address is valid
			 */
			if (ipAddress != 0) {
				if (dstate == DetailedState.AUTHENTICATING ||
					dstate == DetailedState.OBTAINING_IPADDR) {
					dstate = DetailedState.CONNECTED;
				}
			}
			
			isConnected = dstate == DetailedState.CONNECTED;
			if (isConnected) {
				String ssid = WifiUtils.stripQuotes(WifiUtils.trimToNull(wi.getSSID()));
				// ssid may be null after trimToNull; equals then gives false, and the code goes on
				// to search the configured networks.
				if (mNeedSSID.equals(ssid)) {
					CrashLogger.logInfo(TAG, "Network already connected");
					addItemWithImage(R.string.apstate_switch_already_connected, R.drawable.apstate_icon_connected);
					
					mButtonWrapper.setVisibility(View.VISIBLE);
					
					mCurrentConnectedNetworkId = wi.getNetworkId();
					
					postFinish(TIMEOUT_FINISH_LONG);
					return;
				}
			}
		}
		
		/*
		 * Search for the given SSID
		 */
		WifiConfiguration found = null;
								
		// Configured SSIDs get the same trim and quote stripping as the live SSID before they are
		// compared, and the first match wins. A null list is treated the same as no match.
		List<WifiConfiguration> configs = mWifiManager.getConfiguredNetworks();
		if (configs != null) {
			for (WifiConfiguration config : configs) {
				String ssid = WifiUtils.stripQuotes(WifiUtils.trimToNull(config.SSID));
				if (ssid != null && ssid.equals(mNeedSSID)) {
					found = config;
					break;
				}
			}
		}
				
		if (found == null) {
			CrashLogger.logInfo(TAG, "Network not in the known list");
			addItemWithImage(R.string.apstate_switch_not_configured, R.drawable.apstate_icon_error);
			return;
		}
		
		/*
		 * A network whose keys are in the credential store waits until the store is unlocked
		 */
		if (KeyStoreHelper.needsKeyStore(found)) {
			// If the network's credentials need a locked store, this asks for it to be unlocked
			// and closes the screen, so the widget must be tapped again to connect.
			KeyStoreHelper gate = KeyStoreHelper.getInstance();
			if (gate != null && !gate.isUnlocked()) {
				gate.unlock(this);
				finish();
				return;
			}
		}
		
		APList.Item item = APList.itemFromConfiguration(this, found);
		
		/*
		 * Reset the scan times
		 */
		BestNetworkSwitcher.getInstance(this).resetScanTimes();
		
		/*
		 * Let's connect
		 */
		mIsSwitching = true;
		
		boolean isError = !mConnector.connectWithBssid(
				item.networkId,
				item.knownBss,
				item.knownIsReadOnly,
				mNeedSSID,
				"any");
		
		// On failure no timer is posted, so the error row stays until the user leaves the screen.
		if (isError) {
			CrashLogger.logInfo(TAG, "Error enabling the network");
			addItemWithImage(R.string.apstate_switch_connection_error, R.drawable.apstate_icon_error);
		} else {
			CrashLogger.logInfo(TAG, "Enabled network %s, staring scan", mNeedSSID);
			addItemWithProgress(R.string.apstate_switch_connecting);

			// postFinish drops any watchdog, so it goes first, and the screen stays until the
			// watchdog has shown a timeout.
			postFinish(TIMEOUT_WATCHDOG + TIMEOUT_FINISH_LONG);
			mHandler.sendEmptyMessageDelayed(MSG_WHAT_WATCHDOG, TIMEOUT_WATCHDOG);
			
			// The widget shows a switch in progress; watchdog sets this back to false on timeout.
			ApStateWidget.updateWidgetState(this, mWidgetState, true);
		}
	}

	/**
	 * Runs only if nothing cancelled it within 15000 ms. It turns the "connecting" spinner into a
	 * timeout icon, clears the widget's flag and closes the screen 5000 ms later.
	 */
	private void watchdog() {
		replaceItemWithImage(R.string.apstate_switch_connection_timeout, R.drawable.apstate_icon_error);
		ApStateWidget.updateWidgetState(this, mWidgetState, false);
		postFinish(TIMEOUT_FINISH_LONG);
	}

	/**
	 * Only WIFI_STATE_ENABLED acts, and only once; enabling, disabled and unknown states are
	 * ignored while waiting.
	 */
	private void onWifiStateChange(int wifiState) {
		if (mIsWaitingForEnabled) {
			switch (wifiState) {
			case WifiManager.WIFI_STATE_ENABLED:
				mIsWaitingForEnabled = false;
				// Connect after a short delay
				mHandler.sendEmptyMessageDelayed(
						MSG_WHAT_ENABLED_CONNECT,
						TIMEOUT_ENABLED_CONNECT);
				break;
			}
		}
	}
	
	private void disableWifi() {
		if (mWifiManager != null) {
			mWifiManager.setWifiEnabled(false);
		}
		finish();
	}
	
	/**
	 * Uses the network id saved on the already-connected path, since the buttons appear only
	 * there.
	 */
	private void disconnectWifi() {
		mConnector.disconnect(mCurrentConnectedNetworkId);
		finish();
	}
	
	final void onDisconnectClicked(View v) {
		disconnectWifi();
	}
	
	final void onDisableClicked(View v) {
		disableWifi();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CrashLogger.logInfo(TAG, "onCreate");
		
		// When checkPremium returns false the activity closes at once; its failure callback opens
		// the billing screen.
		if (!APList.checkPremium(this, new ActionCallback() {
			@Override
			public void onFailure() {
				Intent billingIntent = new Intent(ApStateWidgetSwitcherActivity.this, ZBillingActivityV3.class);
				startActivity(billingIntent);
			}
			
			@Override
			public void onSuccess() {
				// Nothing here
			}
		})) {
			finish();
			return;
		}
		
		setContentView(R.layout.apstate_switcher);
		
		/*
		 * Initialize the width of the window on large screens
		 */
		final Resources res = getResources();
		final Configuration conf = res.getConfiguration();
		
		// The masked size class is compared as a number, so large and xlarge screens both get the
		// fixed window width.
		if ((conf.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
			final Window window = getWindow();
			final LayoutParams attrib = window.getAttributes();
			
			attrib.width = res.getDimensionPixelSize(R.dimen.apswitcher_window_width);
			
			window.setAttributes(attrib);
		}
		
		Intent intent = getIntent();
		if (intent == null) {
			CrashLogger.logInfo(TAG, "Intent is null");
			finish();
			return;
		}
		CrashLogger.logInfo(TAG, "Intent is %s", intent);
		
		// A missing extra gives -1, and any id of zero or less closes the activity.
		int widgetId = intent.getIntExtra(WIDGET_ID_EXTRA, -1);
		CrashLogger.logInfo(TAG, "WidgetId = %d", widgetId);
		if (widgetId <= 0) {
			finish();
			return;
		}
		
		mWidgetState = new ApStateWidgetState();
		// Without saved state there is no SSID to connect to, so the activity closes.
		if (!mWidgetState.load(this, widgetId)) {
			finish();
			return;
		}
		
		mNeedSSID = mWidgetState.networkSsid;
		CrashLogger.logInfo(TAG, "SSID = %s", mNeedSSID);
		
		setTitle(mNeedSSID);
		
		mWifiManager = WifiUtils.getWifiManager(this);
		if (mWifiManager == null) {
			CrashLogger.logInfo(TAG, "WiFiManager is NULL");
			Toast.makeText(this, R.string.apstate_widget_config_no_wifi_manager, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		
		mConnector = NetworkConnector.factory(this);
		
		mTable = (LinearLayout) findViewById(R.id.apstate_switcher_table);
		mButtonWrapper = findViewById(R.id.apstate_button_wrapper);
		
		Button b;
		b = (Button) findViewById(R.id.apstate_disconnect_wifi);
		b.setOnClickListener(this::onDisconnectClicked);
		
		b = (Button) findViewById(R.id.apstate_disable_wifi);
		b.setOnClickListener(this::onDisableClicked);
		
		// Created in onCreate on the main thread, so all message handling and every UI update run
		// on that thread.
		mHandler = new Handler(this);
		
		mWatcher = new APStateWatcher(this);
		mWatcher.register(this);
		mWatcher.addListener(this);

		int wifiState =  mWifiManager.getWifiState();
		CrashLogger.logInfo(TAG, "WiFi state is %d", wifiState);
		
		// Only WIFI_STATE_ENABLED skips enabling; enabling, disabling, disabled and unknown states
		// all try to turn Wi-Fi on.
		switch (wifiState) {
		case WifiManager.WIFI_STATE_ENABLED:
			mHandler.sendEmptyMessage(MSG_WHAT_JUST_CONNECT);
			break;
			
		default:
			if (!enableWiFi()) {
				addItemWithImage(R.string.apstate_switch_error_enabling_wifi, R.drawable.apstate_icon_error);
				// The error row stays for 5000 ms before the screen closes.
				postFinish(TIMEOUT_FINISH_LONG);
			} else {
				mReceiver = new BroadcastReceiver() {
				    @Override
				    public void onReceive(Context context, Intent intent) {
				    	int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED);
				    	onWifiStateChange(wifiState);
				    }
				};
				// The flag is set before registering. Wi-Fi state broadcasts are sticky, so the
				// first one may arrive as soon as the receiver is registered.
				mIsWaitingForEnabled = true;
				registerReceiver(mReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
				addItemWithProgress(R.string.apstate_switch_enablng_wifi);
			}
			break;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mConnector != null) {
			mConnector.destroy();
			mConnector = null;
		}
	}

	/**
	 * Leaving the screen stops every timer, including the pending finish, so a half-done switch
	 * gets no watchdog or auto-close after this.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		mHandler.removeMessages(MSG_WHAT_ENABLED_CONNECT);
		mHandler.removeMessages(MSG_WHAT_JUST_CONNECT);
		mHandler.removeMessages(MSG_WHAT_FINISH);
		mHandler.removeMessages(MSG_WHAT_WATCHDOG);
		mHandler.removeMessages(MSG_WHAT_CONNECT_SCAN);
		
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
			mReceiver = null;
		}
		
		if (mWatcher != null) {
			mWatcher.unregister(this);
			mWatcher = null;
		}
	}

	/**
	 * Reacts only after a connect attempt. Getting an address cancels pending scan messages, and
	 * AP_CONNECTED closes the screen after 500 ms.
	 */
	@Override
	public void onUpdateWifiState(APState state) {
		switch (state.state) {
		case APState.AP_GETTING_IP_ADDRESS:
			if (mIsSwitching) {
				mHandler.removeMessages(MSG_WHAT_CONNECT_SCAN);
			}
			break;
		case APState.AP_CONNECTED:
			if (mIsSwitching) {
				postFinish(TIMEOUT_FINISH_SHORT);
			}
			break;
		}
	}

	@Override
	public void onReloadNetworks() {
	}

	@Override
	public void onExpectedScanCleared() {
	}
}
