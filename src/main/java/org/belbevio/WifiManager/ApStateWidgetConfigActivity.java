/*
 * Configuration screen that binds a new home-screen widget to one Wi-Fi network. onCreate checks
 * premium access, reads the widget id and wires the views. It then registers a receiver for Wi-Fi
 * state and scan broadcasts and switches Wi-Fi on if needed. Once Wi-Fi is on, NetworkLoader calls
 * back into updateNetworkList, which fills the spinner adapter, and each later scan reloads the
 * list. Picking a network fills the description field from AdvancedOptions. The create button
 * saves an ApStateWidgetState under the widget id, optionally stores the description, refreshes
 * the widget and returns RESULT_OK.
 */
package org.belbevio.WifiManager;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.belbevio.WifiManager.controller.AlphaController;
import org.belbevio.WifiManager.util.BackupDataHelper;

public class ApStateWidgetConfigActivity extends Activity implements OnItemSelectedListener, OnCheckedChangeListener, NetworkLoader.NetworksListener {
	/**
	 * Comes from the launching intent and keys the saved state, the widget refresh and the
	 * returned result.
	 */
	private int mAppWidgetId;

	private ViewGroup mSpinnerViewGroup;
	private ViewGroup mEnablingViewGroup;

	private Spinner mNetworkListSpinner;
	private NetworkListAdapter mNetworkListAdapter;
	private StyleSpinner mSpinnerStyle;
	private CheckBox mCheckShowDescription;
	private EditText mEditDescription;
	private Button mButtonCreate;

	private NetworkLoader mNetworkLoader;

	private TextView mTextError;

	private WifiStateReceiver mWifiReceiver;

	private WifiManager mWifiManager;

	/**
	 * Set only when this activity asked to enable Wi-Fi, and onWifiIsEnabled acts only while it is
	 * true. In the ENABLING branch of onCreate it stays false, so the list then loads only when a
	 * scan-results broadcast arrives.
	 */
	private boolean mIsWaitingForEnabled;
	/**
	 * Ensures the connected network is preselected only on the first load, so reloads after later
	 * scans keep the user's choice.
	 */
	private boolean mNetworkListInitDone;

	private AlphaController mAlphaController;

	/**
	 * Null while the adapter shows its placeholder row; the create button is disabled in that
	 * case.
	 */
	private NetworkItem mSelectedItem;

	private AdvancedOptions mAdvancedOptions;

	/**
	 * Posted with a delay from setEnablingState, so it must not depend on the Wi-Fi state.
	 */
	final void showSpinnerGroup() {
		mSpinnerViewGroup.setVisibility(View.VISIBLE);
		mEnablingViewGroup.setVisibility(View.GONE);
	}

	/**
	 * Holds the activity directly, so it is registered in onCreate and unregistered in onDestroy.
	 */
	private static class WifiStateReceiver extends BroadcastReceiver {
		private final ApStateWidgetConfigActivity activity;

		WifiStateReceiver(ApStateWidgetConfigActivity _activity) {
			this.activity = _activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action == null) {
				return;
			}
			// Ignores the sticky broadcast replayed at registration; onCreate reads the current
			// Wi-Fi state itself instead.
			if (isInitialStickyBroadcast()) {
				return;
			}

			if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
				// Only a transition to ENABLED matters; if the extra is missing, it defaults to
				// DISABLED and is ignored.
				if (intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED) == WifiManager.WIFI_STATE_ENABLED) {
					activity.onWifiIsEnabled();
				}
			}
			else if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
				activity.onWifiScanResults();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The window feature must be requested before setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Set before any early return, so every exit path that does not reach createWidget reports
		// a cancelled configuration.
		this.setResult(RESULT_CANCELED);

		super.onCreate(savedInstanceState);

		// If checkPremium returns false, onCreate stops here without a layout; its failure
		// callback opens the billing screen and finishes.
		if (!APList.checkPremium(this, new ActionCallback() {
			@Override
			public void onSuccess() {
			}

			@Override
			public void onFailure() {
				Intent upgradeIntent = new Intent(ApStateWidgetConfigActivity.this, ZBillingActivityV3.class);
				startActivity(upgradeIntent);
				finish();

			}
		})) {
			return;
		}

		//
		// Get the widget + ID
		//

		mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		// A missing extra yields INVALID_APPWIDGET_ID (0), and the check also rejects negatives;
		// the activity stays blank and the result stays cancelled.
		if (mAppWidgetId <= AppWidgetManager.INVALID_APPWIDGET_ID) {
			return;
		}

		//
		// Ok, do the real work
		//

		this.setContentView(R.layout.apstate_widget_config_activity);

		mTextError = (TextView) findViewById(R.id.apstate_widget_error_text);

		mSpinnerViewGroup = (ViewGroup) findViewById(R.id.apstate_widget_config_spinner_group);
		mEnablingViewGroup = (ViewGroup) findViewById(R.id.apstate_widget_config_enabling_group);

		mNetworkListSpinner = (Spinner) findViewById(R.id.apstate_widget_spinner_network_list);
		mCheckShowDescription = (CheckBox) findViewById(R.id.apstate_widget_config_show_description);
		mEditDescription = (EditText) findViewById(R.id.apstate_widget_config_description);
		mButtonCreate = (Button) findViewById(R.id.apstate_widget_button_create);

		mCheckShowDescription.setOnCheckedChangeListener(this);

		// The description is editable only while the checkbox is checked; onCheckedChanged keeps
		// the two in sync.
		mEditDescription.setEnabled(mCheckShowDescription.isChecked());

		mAlphaController = AlphaController.attach(this);

		mSpinnerStyle = (StyleSpinner) findViewById(R.id.widget_style_spinner);
		mSpinnerStyle.setStyleMode(true, true, false);
		mSpinnerStyle.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Style position 0 disables the alpha controller, and any other position enables
				// it.
				mAlphaController.setEnabled(position != 0);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		mNetworkListAdapter = new NetworkListAdapter(this);

		// Stays disabled until a loaded list is non-empty; until then the adapter shows a single
		// loading row.
		mNetworkListSpinner.setEnabled(false);
		mNetworkListSpinner.setAdapter(mNetworkListAdapter);
		mNetworkListSpinner.setOnItemSelectedListener(this);

		mButtonCreate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createWidget();
			}
		});

		//
		// If it succeeds, it will populate, restart the scan etc.
		//

		mWifiManager = WifiUtils.getWifiManager(this);
		// On this path no receiver is registered, so onDestroy skips unregistering it.
		if (mWifiManager == null) {
			setErrorState(R.string.apstate_widget_config_no_wifi_manager);
			return;
		}

		mWifiReceiver = new WifiStateReceiver(this);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		// Registered before Wi-Fi is enabled below, so the ENABLED broadcast that follows
		// setWifiEnabled is not missed.
		registerReceiver(mWifiReceiver, intentFilter);

		switch (mWifiManager.getWifiState()) {
			case WifiManager.WIFI_STATE_ENABLED:
				loadNetworksAndStartScan();
				break;

			case WifiManager.WIFI_STATE_ENABLING:
				break;

			default: {
				boolean handled = false;

				mIsWaitingForEnabled = true;

				// A false return is an error on ordinary devices; on special devices the code
				// still falls through to the enabling state.
				if (!mWifiManager.setWifiEnabled(true)) {
					if (!WifiUtils.isSpecialDevice()) {
						// So, the call returned false because WiFi is disabled and it's
						// unable to enable it quickly...
						setErrorState(R.string.error_enabling_wifi);
						handled = true;
					}
				}

				if (!handled) {
					setEnablingState();
				}
				break;
			}
		}

		// Assigned last and only when none of the early returns above is taken; onItemSelected and
		// createWidget depend on it.
		mAdvancedOptions = AdvancedOptions.getInstance(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (mWifiReceiver != null) {
			unregisterReceiver(mWifiReceiver);
			mWifiReceiver = null;
		}

		if (mNetworkLoader != null) {
			// Releases the loader that loadNetworks created lazily.
			mNetworkLoader.stop();
			mNetworkLoader = null;
		}
	}

	private void loadNetworksAndStartScan() {
		loadNetworks();
		// Shows the saved and currently known networks right away, then requests a fresh scan; its
		// SCAN_RESULTS broadcast reloads the list through onWifiScanResults.
		mWifiManager.startScan();
	}

	private void loadNetworks() {
		if (mNetworkLoader == null) {
			// Created once and reused for every reload.
			mNetworkLoader = new NetworkLoader(this, false, this);
		}
		mNetworkLoader.load();
	}

	private void onWifiIsEnabled() {
		if (mIsWaitingForEnabled) {
			mIsWaitingForEnabled = false;

			mTextError.setVisibility(View.GONE);
			mEnablingViewGroup.setVisibility(View.GONE);
			mSpinnerViewGroup.setVisibility(View.VISIBLE);

			// Start the scan
			loadNetworksAndStartScan();
		}
	}

	private void onWifiScanResults() {
		loadNetworks();
	}

	private void setEnablingState() {
		mSpinnerViewGroup.setVisibility(View.GONE);
		mEnablingViewGroup.setVisibility(View.VISIBLE);

		// On special devices the spinner group is shown after 5000 ms, even if no ENABLED
		// broadcast has arrived.
		if (WifiUtils.isSpecialDevice()) {
			// Fall back to the network list after a delay
			mSpinnerViewGroup.postDelayed(this::showSpinnerGroup, 5000);
		}
	}

	private void setErrorState(int resId) {
		mSpinnerViewGroup.setVisibility(View.GONE);
		mTextError.setVisibility(View.VISIBLE);
		mTextError.setText(resId);
	}

	@Override
	public void onNetworksLoaded(List<WifiConfiguration> networks, List<ScanResult> scanResults) {
		updateNetworkList(networks, scanResults);
	}

	/**
	 * Merges saved configurations with scan results, sorts them by SSID and marks the connected
	 * network. For example, with sorted SSIDs A, B, C and a current network_id that matches B,
	 * selected is 1, B is marked connected and the first load selects spinner position 1.
	 */
	private void updateNetworkList(List<WifiConfiguration> networks, List<ScanResult> scanResults) {
		APList apList = new APList(this);
		apList.rebuildNetworkList(networks, scanResults, null, null);

		APState apState = new APState();
		apState.initCurrentState(mWifiManager);

		List<APList.Item> sortedItemList = apList.buildAllItems(apState, null, false);
		Collections.sort(sortedItemList, APList.sortBySsid);

		List<NetworkItem> networkList = new ArrayList<NetworkItem>();
		int selected = -1;

		for (APList.Item item : sortedItemList) {
			NetworkItem it = new NetworkItem();

			it.ssid = item.ssid;
			it.bssid = item.bss;
			it.security = item.security;
			it.itemId = item.uniqueIdKnown;
			it.live = item.is_live;
			it.level = item.level;

			if (selected < 0) {
				// network_id >= 0 means there is a current connection; only the first matching
				// item is taken.
				if (apState.network_id >= 0 && apState.network_id == item.networkId) {
					selected = networkList.size();
				}
			}

			networkList.add(it);
		}

		if (selected >= 0) {
			networkList.get(selected).connected = true;
		}

		// An empty list disables the spinner, which then shows the single no-networks row.
		mNetworkListSpinner.setEnabled(!networkList.isEmpty());

		mNetworkListAdapter.setItems(networkList);

		// Select the connected network only on the first load
		if (!mNetworkListInitDone) {
			mNetworkListInitDone = true;
			if (selected >= 0) {
				mNetworkListSpinner.setSelection(selected, false);
			}
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// The placeholder row returns a null item, which disables the create button.
		mSelectedItem = (NetworkItem) parent.getItemAtPosition(position);

		mButtonCreate.setEnabled(mSelectedItem != null);

		// Replace the description with the one stored for the selected network, or clear it
		if (mSelectedItem != null) {
			String existingDesc = getExistingDescription(mSelectedItem);
			if (!TextUtils.isEmpty(existingDesc)) {
				mEditDescription.setText(existingDesc);
			} else {
				// Clears the field when nothing is stored, so a previously selected network's text
				// does not carry over.
				mEditDescription.setText(null);
			}
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		mButtonCreate.setEnabled(false);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		mEditDescription.setEnabled(isChecked);
	}

	private static class NetworkItem {
		String ssid;
		String bssid;
		long itemId;
		boolean connected;
		boolean live;
		int security;
		int level;
	}

	/**
	 * With null items it shows one loading row, with an empty list one no-networks row, and
	 * otherwise one row per network; getItem returns null for a placeholder row.
	 */
	private static class NetworkListAdapter extends BaseAdapter {
		private final Context context;
		private final LayoutInflater inflater;
		private List<NetworkItem> items;

		NetworkListAdapter(Context _context) {
			this.context = _context;
			this.inflater = LayoutInflater.from(context);
		}

		void setItems(List<NetworkItem> _items) {
			this.items = _items;
			this.notifyDataSetChanged();
		}

		@Override
		public boolean hasStableIds() {
			// The ids come from uniqueIdKnown; a placeholder row reports id 0.
			return true;
		}

		@Override
		public int getCount() {
			if (items == null || items.isEmpty()) {
				// Returns 1 rather than 0 so the spinner always has a row to display.
				return 1;
			}
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			if (items == null || items.isEmpty()) {
				return null;
			}
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			if (items == null || items.isEmpty()) {
				return 0;
			}
			return items.get(position).itemId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.apstate_list_item, parent, false);
			}

			ImageView imageView = (ImageView) convertView.findViewById(R.id.apstate_list_item_image);
			TextView textView = (TextView) convertView.findViewById(R.id.apstate_list_item_ssid);

			if (items == null) {
				imageView.setVisibility(View.GONE);
				textView.setText(R.string.widget_loading);
				textView.setVisibility(View.VISIBLE);
			} else if (items.isEmpty()) {
				imageView.setVisibility(View.GONE);
				textView.setText(R.string.error_no_networks);
				textView.setVisibility(View.VISIBLE);
			} else {
				NetworkItem item = items.get(position);

				// The connected icon wins over the signal icon; known networks that are not live
				// show no icon.
				if (item.connected) {
					imageView.setVisibility(View.VISIBLE);
					imageView.setImageResource(R.drawable.apstate_icon_connected);
				}
				else if (item.live) {
					imageView.setVisibility(View.VISIBLE);
					imageView.setImageResource(WifiUtils.signalIconResId(item.level));
				}
				else {
					imageView.setVisibility(View.GONE);
				}

				textView.setText(item.ssid);
				textView.setVisibility(View.VISIBLE);
			}

			return convertView;
		}

	}

	/**
	 * Looks up the SSID first, then the BSSID, and returns null when neither gives a display name.
	 */
	private String getExistingDescription(NetworkItem networkItem) {
		String value;

		if (!TextUtils.isEmpty(networkItem.ssid)) {
			value = AdvancedOptions.displayName(mAdvancedOptions.lookup(networkItem.ssid, null));
			if (value != null) {
				return value;
			}
		}

		if (!TextUtils.isEmpty(networkItem.bssid)) {
			value = AdvancedOptions.displayName(mAdvancedOptions.lookup(null, networkItem.bssid));
			if (value != null) {
				return value;
			}
		}

		return null;
	}

	private void createWidget() {
		ApStateWidgetState newWidgetState = new ApStateWidgetState();
		newWidgetState.style = mSpinnerStyle.getSelectedValue();
		// mSelectedItem is non-null here, because the create button is enabled only when an item
		// is selected.
		newWidgetState.networkSsid = mSelectedItem.ssid;
		newWidgetState.securityType = mSelectedItem.security;
		newWidgetState.showDescription = mCheckShowDescription.isChecked();
		newWidgetState.alpha = mAlphaController.getAlphaValue();
		// Saved under the widget id before the refresh below, which receives the same state
		// object.
		newWidgetState.save(this, mAppWidgetId);

		if (newWidgetState.showDescription) {
			// Blank input trims to null, so nothing is stored.
			String newText = WifiUtils.trimToNull(mEditDescription.getText());
			String oldText = TextUtils.isEmpty(mSelectedItem.ssid) ? null : AdvancedOptions.displayName(mAdvancedOptions.lookup(mSelectedItem.ssid, null));

			// Writes only when the text differs from the SSID-keyed name, so a name found only by
			// BSSID is still copied under the SSID. Backup is notified only when save returns
			// true.
			if (newText != null && !newText.equals(oldText)) {
				mAdvancedOptions.setSsidDescription(mSelectedItem.ssid, newText);
				if (mAdvancedOptions.save()) {
					BackupDataHelper.triggerDataChanged(this);
				}
			}
		}

		ApStateWidget.refreshWidget(this, newWidgetState, mAppWidgetId);

		// Make sure we pass back the original appWidgetId
		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		setResult(RESULT_OK, resultValue);

		// Finishing with RESULT_OK tells the widget host that the widget was configured.
		finish();
	}
}
