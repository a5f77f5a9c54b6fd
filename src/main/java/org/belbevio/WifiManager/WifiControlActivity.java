/*
 * Runs the main Wi-Fi scanning screen. It shows a two-page ViewPager, with a list page and a radar
 * page; each page's delegate is collected into one compound view mode. Scan broadcasts, AP state
 * changes and local broadcasts all end in a NetworkLoader reload. The loaded configured networks
 * and scan results rebuild the APList, and that list is then pushed to the view modes. Connect,
 * disconnect and forget requests from the network dialogs go through NetworkConnector; a
 * connection that needs the key store is parked until the next load. onCreate builds the shared
 * objects, onStart registers receivers and chooses a startup path, and onStop and onDestroy undo
 * that work.
 */
package org.belbevio.WifiManager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.IOException;
import java.util.List;

import org.belbevio.WifiManager.APList.Item;
import org.belbevio.WifiManager.best.BestNetworkSwitcher;
import org.belbevio.WifiManager.compat.LocationChecker;
import org.belbevio.WifiManager.util.BackupDataHelper;
import org.belbevio.WifiManager.util.DebugSettings;
import org.belbevio.WifiManager.util.DialogUtil;

/**
 * Implements the connector, loader, state watcher, pager and dialog callback interfaces, so each
 * of those objects reports straight back to this activity instead of to separate listener objects.
 */
public class WifiControlActivity extends Activity
implements
		android.content.DialogInterface.OnDismissListener,
		Handler.Callback,
		ViewPager.OnPageChangeListener,
		APStateWatcher.Listener,
 NetworkConnector.ConnectorCallbacks,
		NetworkLoader.NetworksListener,
DialogListeners,
		DialogListeners.AddNetworkListener,
		DialogListeners.AdvAddressListener,
		DialogListeners.AdvDescriptionListener,
		DialogListeners.IconListener,
		DialogListeners.PasswordListener,
		DialogListeners.ProxyListener,
    DialogListeners.NetworkActionListener
{
	private static final String TAG = "WifiControlActivity";
	
	/**
	 * Bundle key under which showNetworkDialog stores the parcelable Item, and from which
	 * onCreateDialog reads it back.
	 */
	private static final String KEY_DIALOG_ITEM = "org.belbevio.WifiManager.DialogItem";
	
	/**
	 * Dialog ids for showDialog and onCreateDialog; they are separate from the arg1 codes that
	 * dialogs send to handleMessage.
	 */
	public static final int DIALOG_ID_ADD_NETWORK = 101;
	public static final int DIALOG_ID_ADV_DESC = 201;
	public static final int DIALOG_ID_ADV_ICON = 301;
	public static final int DIALOG_ID_ADV_PASSWORD = 401;
	public static final int DIALOG_ID_ADV_ADDRESS = 501;
	public static final int DIALOG_ID_ADV_PROXY = 601;
	public static final int DIALOG_ID_IBSS_UNSUPPORTED = 1001;
	public static final int DIALOG_ID_ACTION = 2001;
	/**
	 * Id of the easy-mode prompt that createHasDuplicateNetworks builds.
	 */
	private static final int DIALOG_ID_DUPLICATE_NETWORKS = 3001;

	private ScanSettings mSettings;

	/**
	 * Runs the delayed tasks: auto scan, the two startup steps, enabling Wi-Fi and the
	 * duplicate-name prompt; onStop and onDestroy clear everything pending on it.
	 */
	private Handler mTaskHandler = new Handler();

	/**
	 * Handed to the dialogs; because this activity is the Handler.Callback, their messages arrive
	 * in handleMessage.
	 */
	private Handler mDialogHandler = new Handler(this);
	/**
	 * These three dialogs are tracked so haveVisibleDialogs can hold back the easy-mode prompt;
	 * onDismiss or onPause set each back to null.
	 */
	private Dialog mDlgAbout;
	private Dialog mDlgChangeLog;
	private Dialog mDlgRadarHelp;

	/**
	 * mIsEasyModeNeeded becomes true once the list reports duplicate names, and onDismiss keeps
	 * retrying the prompt while it is set; mIsEasyModePrompted limits the prompt to one showing
	 * and survives configuration changes through RetainedState.
	 */
	private boolean mIsEasyModeNeeded;
	private boolean mIsEasyModePrompted;

	private LocationChecker mLocationChecker;

	private LocalBroadcastManager mLocalBroadcastManager;
	private BroadcastReceiver mLocalBroadcastReceiver;
	/**
	 * Goes false in onStart when Wi-Fi is off; onUpdateWifiState uses the switch back to true to
	 * run the delayed startup once Wi-Fi is enabled.
	 */
	private boolean mStartupDone;
	/**
	 * Set first thing in onDestroy, so late dialog messages and easy-mode retries do nothing after
	 * teardown.
	 */
	private boolean mIsDestroyed;

	private APList mAPList;
	private APStateWatcher mAPStateWatcher;
	private ScanResultReceiver mScanReceiver;

	private APList.SsidFilter mExcludeFilter;

	private WifiManager mWifiManager;
	private PowerManager.WakeLock mWakeLock;
	private MediaPlayer mMediaPlayer;
	private Vibrator mVibrator;
	/**
	 * Lets the vibrator service be looked up only once, even when that lookup returned null.
	 */
	private boolean mVibratorInitialized;

	private PurchaseRestorer mBillingRestorePurchase;
	private ActionCallback mBillingHandler;
	/**
	 * Gates the backup/restore screen, the buy-premium menu item and triggerBackup.
	 */
	private boolean mBillingIsPremium;

	private NetworkLoader mNetworkLoader;

	private NetworkConnector mConnector;
	private NetworkOptions mNetworkOptions;
	private AdvancedOptions mAdvancedOptions;

	private ScanViewModeCompound mViewMode;

	private ViewPager mViewPager;
	private View mViewPagerListView;
	private View mViewPagerRadarView;

	private CheckableImageView mButtonAutoScan;
	private View mButtonStartScan;
	private Spinner mSpinnerWifiListKind;
	private Spinner mSpinnerWifiListSort;
	private View mRadarHelpView;
	private ColorProgressView mViewProgress;

	private boolean mAutoScanEnabled;
	/**
	 * True from the moment an auto scan is started until processScanResults runs; while it is
	 * true, onNextAutoScan only reschedules and does not start another scan.
	 */
	private boolean mAutoScanInProgress;
	private boolean mIsAdsEnabled;
	private AdHelper.AdViewRenderer mNativeAdRenderer;
	private AdHelper mAdHelper;
	/**
	 * A connection parked while the key store unlocks; id -1 and null strings mean nothing is
	 * pending, and the next onNetworksLoaded consumes the entry.
	 */
	private int mDelayedKeystoreConnectId;
	private String mDelayedKeystoreConnectSSID;
	private String mDelayedKeystoreConnectBSSID;
	private int mDelayedKeystoreConnectSecurity;
	private Dialog mDlgNetworkIsReadOnly;
	private Dialog mWifiEnableDialog;

	/**
	 * Carried across a configuration change by onRetainNonConfigurationInstance; onCreate takes
	 * back only the loader, and onStart restores the remaining fields.
	 */
	private static class RetainedState {
		APList apList;
		boolean autoScanEnabled;
		boolean easyModePrompted;
		boolean locationCheckSuppressed;
		NetworkLoader networkLoader;
	}

	/**
	 * The pages are the two child views already in the layout, not inflated views; a delegate is
	 * created when its page is instantiated and is added to mViewMode, and it is removed when the
	 * page is destroyed.
	 */
	private class ViewPagerAdapter extends PagerAdapter {
	    private ActivityDelegate listModeView;
	    private ActivityDelegate radarModeView;
	    
	    @Override
	    public int getCount() {
	    	// Page 0 is the list and page 1 the radar, the same numbering as
	    	// ScanSettings.viewMode.
	    	return 2;
	    }

	    @Override
	    public Object instantiateItem(ViewGroup container, int position) {
	    	View v = null;
	    	ActivityDelegate mode = null;
	    	
	    	// If the page already has a delegate, mode stays null and the call throws, so a page
	    	// can only be instantiated again after destroyItem has cleared it.
	    	switch (position) {
	    	case 0:
	    		if (listModeView == null) {
	        		mode = listModeView = new ScanViewModeListInteractive();
	        		v = mViewPagerListView;
	    		}
	    		break;
	    	case 1:
	    		if (radarModeView == null) {
	        		mode = radarModeView = new ScanViewModeRadar();
	        		v = mViewPagerRadarView;
	    		}
	    		break;
	    	}
	    	
	    	if (mode == null) {
	    		throw new IllegalArgumentException("Illegal view position / instantiation");
	    	}
	    	
	    	// The order is initialize with the view, join the compound, receive settings, receive
	    	// the current ad renderer, then receive the network list, so a new page shows current
	    	// data straight away.
	    	mode.initialize(WifiControlActivity.this, v);
	    	mViewMode.addChildMode(mode);
	    	mode.setSettings(mSettings, mAPList);
    		if (mIsAdsEnabled && mAdHelper != null && mNativeAdRenderer != null) {
    			mode.onNativeAdChange(mNativeAdRenderer);
    		}
	    	mode.updateNetworkList(mAPStateWatcher, mAPList);
	    	
	    	// The page view itself serves as the key object, which isViewFromObject compares by
	    	// identity.
	    	return v;
	    }

	    @Override
	    public void destroyItem(ViewGroup container, int position, Object object) {
	    	// Only the delegate is detached here; the view is not removed from the container,
	    	// because it is one of the layout's own children.
	    	ActivityDelegate mode = null;
	    	
	    	switch (position) {
	    	case 0:
	    		if (listModeView != null) {
	    			mode = listModeView;
	    			listModeView = null;
	    		}
	    		break;
	    	case 1:
	    		if (radarModeView != null) {
	    			mode = radarModeView;
	    			radarModeView = null;
	    		}
	    		break;
	    	}
	
			if (mode != null) {
				mViewMode.removeChildMode(mode);
			}
	    }

	    @Override
	    public boolean isViewFromObject(View view, Object object) {
	        return view == object;
	    }
	}

	/**
	 * Registered in onStart for scan results, network id changes and link configuration changes;
	 * any of these runs onScanResults.
	 */
	private class ScanResultReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			CrashLogger.logInfo(TAG, "() ScanResultReceiver: " + intent.getAction());
			onScanResults(intent);
		}
	}

	/**
	 * Method references held in fields, so the same Runnable instance can later be removed from
	 * mTaskHandler.
	 */
	private final Runnable mAutoScanTask = this::onNextAutoScan;

	private final Runnable mStartupGetResultsTimeTask = this::getScanResultsAfterEnabling;

	private final Runnable mStartupInitiateScanTimeTask = this::onStartupDelayed;

	private final Runnable mEnableWifiTask = this::enableWifi;

	private final Runnable mDuplicateNamesTask = this::showHasDuplicateNetworks;
	
	/**
	 * Both buttons call onHasDuplicateNetworksChoice, which tells them apart by the which
	 * argument.
	 */
	private Dialog createHasDuplicateNetworks() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.easy_mode);
		builder.setMessage(R.string.easy_mode_dialog_prompt);
		builder.setPositiveButton(R.string.dlg_response_yes, (dialog, which) -> {
			onHasDuplicateNetworksChoice(dialog, which);
		});
		builder.setNegativeButton(R.string.dlg_response_no, (dialog, which) -> {
			onHasDuplicateNetworksChoice(dialog, which);
		});
		return builder.create();
	}

	/**
	 * Only the about, change-log and radar-help dialogs count here; managed dialogs and the
	 * read-only dialog are not checked.
	 */
	private boolean haveVisibleDialogs() {
		return mDlgAbout != null || mDlgChangeLog != null || mDlgRadarHelp != null;
	}

	/**
	 * Views are built only on the first call, while mViewPager is null; later calls only move the
	 * pager to the requested page.
	 */
	private void initializeViewMode(int currentMode) {
		if (mViewPager == null) {
			setContentView(R.layout.controlactivity_viewpager);
			
			// Scan progress bar
			LayoutInflater inflater = LayoutInflater.from(this);
			// The progress bar is added as an extra content view above the pager layout, which is
			// why it is inflated without a parent.
			View view = inflater.inflate(R.layout.scan_progress_bar, null);
		    addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			mViewProgress = (ColorProgressView) view.findViewById(R.id.network_list_progress_view);

			mViewMode = new ScanViewModeCompound();
			
			mViewPager = (ViewPager)findViewById(R.id.view_pager);
			// These two fields must be set before setAdapter, because the adapter's
			// instantiateItem reads them.
			mViewPagerListView = mViewPager.getChildAt(0);
			mViewPagerRadarView = mViewPager.getChildAt(1);
		    
		    mViewPager.setAdapter(new ViewPagerAdapter());
		    
		    mViewPager.setOnPageChangeListener(this);
		    Resources res = getResources();
		    mViewPager.setPageMargin(res.getDimensionPixelSize(R.dimen.view_pager_margin));
		    // Theme 0 gets a light grey page margin and every other theme gets black.
		    mViewPager.setPageMarginDrawable(new ColorDrawable(mSettings.theme == 0 ? 0xFFd0d0d0 : 0xFF000000));
		    
			mButtonAutoScan = (CheckableImageView)findViewById(R.id.button_auto_scan);
			findViewById(R.id.group_auto_scan).setOnClickListener(this::onAutoScanClicked);
			
			mButtonStartScan = findViewById(R.id.button_start_scan);
			findViewById(R.id.group_start_scan).setOnClickListener(this::onStartScanClicked);
			
			mSpinnerWifiListKind = (Spinner) findViewById(R.id.wifi_list_kind_spinner);
			mSpinnerWifiListSort = (Spinner) findViewById(R.id.wifi_list_sort_spinner);

			mRadarHelpView = findViewById(R.id.button_radar_help);
			
			// Called here so the spinners and the radar help button match the starting page before
			// any page change is reported.
			updateForSelectedPage(currentMode);
		}

		mViewPager.setCurrentItem(currentMode);
	}
	
	/**
	 * Body of the ScanStateListener built in initiateConnection; it connects to the given BSSID
	 * and shows a toast naming the SSID when the connector refuses.
	 */
	static final void connectWithFeedback(NetworkConnector c, APList.Item item, String bssid, Context context, boolean success, int code) {
		if (!c.connectWithBssid(item.networkId, item.knownBss, item.knownIsReadOnly, item.ssid, bssid)) {
			WifiUtils.showToastWithArgs(context, R.string.error_connect_net, item.ssid);
		}
	}

	private void onHasDuplicateNetworksChoice(DialogInterface dialog, int which) {
		// The Yes button enables easy mode and marks it applied, so showHasDuplicateNetworksImpl
		// never prompts again; the No button turns easy mode off and leaves it unapplied.
		boolean shouldApplyEasyMode = which == AlertDialog.BUTTON_POSITIVE;
		mSettings.setEasyMode(shouldApplyEasyMode);
		if (shouldApplyEasyMode) {
			mSettings.easyModeApplied = true;
			mViewMode.updateNetworkList(mAPStateWatcher, mAPList);
		}
	}
	
	void onNativeAdChange(AdHelper.AdViewRenderer nativeAdRenderer) {
		CrashLogger.logInfo(TAG, "onNativeAdChange: %s", nativeAdRenderer);
		if (mNativeAdRenderer != nativeAdRenderer) {
			mNativeAdRenderer = nativeAdRenderer;
			mViewMode.onNativeAdChange(mNativeAdRenderer);
		}
	}

	/**
	 * Only the first call sets the flag and tries to prompt; if dialogs blocked that attempt,
	 * onDismiss retries while the flag stays set.
	 */
	void showHasDuplicateNetworks() {
		if (!mIsEasyModeNeeded) {
			mIsEasyModeNeeded = true;
			showHasDuplicateNetworksImpl();
		}
	}

	private void showHasDuplicateNetworksImpl() {
		// The prompt needs all of these: the activity is alive, easy mode is not applied, no
		// prompt has been shown yet, no info dialog is up, and the settings allow it.
		if (!mIsDestroyed && !mSettings.easyModeApplied && !mIsEasyModePrompted && !haveVisibleDialogs()) {
			if (mSettings.shouldPromptEasyMode()) {
				mIsEasyModePrompted = true;
				showDialog(DIALOG_ID_DUPLICATE_NETWORKS);
			}
		}
	}

	/**
	 * Acts only on a real change; since the pager already exists by then, initializeViewMode just
	 * switches the page.
	 */
	private void switchViewMode(int viewMode) {
		if (mSettings.viewMode != viewMode) {
			mSettings.viewMode = viewMode;
			initializeViewMode(viewMode);
		}
	}

	/**
	 * The list page shows the kind and sort spinners, and the radar page shows the help button
	 * instead.
	 */
	private void updateForSelectedPage(int position) {
		switch (position) {
		case 0:
			mSpinnerWifiListKind.setVisibility(View.VISIBLE);
			mSpinnerWifiListSort.setVisibility(View.VISIBLE);
			mRadarHelpView.setVisibility(View.GONE);
			break;

		case 1:
			mSpinnerWifiListKind.setVisibility(View.GONE);
			mSpinnerWifiListSort.setVisibility(View.GONE);
			mRadarHelpView.setVisibility(View.VISIBLE);
			break;
		}
	}

	@Override
	public void OnDlgAdvAddress(DlgAdvAddress dlg, DlgAdvAddress.AddressResult addressResult) {
		// The address is always stored, but it is pushed to the live connection only when the item
		// is the network currently connected.
		mNetworkOptions.setIPAddress(addressResult.item, addressResult.address);
		if (isCurrentlyConnected(addressResult.item)) {
			WifiUtils.showToastWithArgs(this, R.string.advanced_options_address_updating, addressResult.item.ssid);
			mNetworkOptions.applyIPAddress(addressResult.item, addressResult.address);
		}
		mViewMode.redrawNetworkList(true);
		DialogUtil.dismiss(dlg);
	}

	@Override
	public void OnDlgAdvDescription(DlgAdvDescription dlg, Item item, String value, boolean forBssid) {
		// The description is stored per BSSID when asked for and the item has one; otherwise it is
		// stored per SSID.
		if (forBssid && item.bss != null) {
			mAdvancedOptions.setBssidDescription(item.bss, value);
		} else {
			mAdvancedOptions.setSsidDescription(item.ssid, value);
		}
		mViewMode.redrawNetworkList(true);
		
		// Update the widgets too
		Intent intent = new Intent("org.belbevio.WifiManager.UPDATE_WIDGETS_ACTION");
		// setPackage limits the widget-update broadcast to this app's own receivers.
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
		
		DialogUtil.dismiss(dlg);
	}

	@Override
	public void OnDlgAdvIcon(DlgAdvIcon dlg, Item item, int which, boolean forBssid) {
		if (forBssid && item.bss != null) {
			mAdvancedOptions.setBssidIcon(item.bss, which);
		} else {
			mAdvancedOptions.setSsidIcon(item.ssid, which);
		}
		mViewMode.redrawNetworkList(true);
		DialogUtil.dismiss(dlg);
	}

	@Override
	public void OnDlgAdvPassword(DlgAdvPassword dlg, DlgAdvPassword.PasswordResult passwordResult) {
		// The known item is looked up again in mAPList by id, SSID and security; if it is not
		// found, or the update fails, the dialog stays open.
		if (passwordResult.security != null) {
			APList.Item item_old = passwordResult.item;
			APList.Item item = mAPList.findKnownItem(item_old.networkId, item_old.ssid, item_old.security);
			if (item != null) {
				item = mAPList.updateKnownItem(item.networkId, passwordResult.security);
				
				if (item == null) {
					WifiUtils.showToastWithArgs(this, R.string.error_config_net, item_old.ssid);
				}
				else {
					// After a successful change the configuration is saved and a scan starts, so
					// the list reflects the new security settings.
					mWifiManager.saveConfiguration();
					startScan(false);
					DialogUtil.dismiss(dlg);
				}
			}
		}
	}

	@Override
	public void OnDlgAdvProxy(DlgAdvProxy dlg, DlgAdvProxy.ProxyResult proxyResult) {
		mNetworkOptions.setProxyConfig(proxyResult.item, proxyResult.proxyConfig);
		if (isCurrentlyConnected(proxyResult.item)) {
			WifiUtils.showToastWithArgs(this, R.string.advanced_options_proxy_updating, proxyResult.item.ssid);
			mNetworkOptions.applyProxyConfig(proxyResult.item, proxyResult.proxyConfig);
		}
		mViewMode.redrawNetworkList(true);
		DialogUtil.dismiss(dlg);
	}

	@Override
	public void OnDlgNetworkAction(DlgNetworkAction dlg, DlgNetworkAction.ActionRequest action) {
		// The dialog is dismissed only when the action succeeds; after a failure toast it stays
		// open for another try.
		if (onNetworkAction(action)) {
			DialogUtil.dismiss(dlg);
		}
	}

	@Override
	public void OnDlgNetworkIsReadOnly(DlgNetworkAction dlg, Item item) {
		DialogUtil.dismiss(dlg);
		showNetworkIsReadOnlyDialog();
	}

	@Override
	public Context connectorGetContext() {
		return this;
	}

	@Override
	public WifiManager connectorGetWifiManager() {
		return mWifiManager;
	}

	@Override
	public void connectorSetScanState(int state, String arg) {
		// Records the scan the connector expects and redraws without reloading the networks.
		mAPStateWatcher.setExpectedScan(state, arg);
		mViewMode.redrawNetworkList(false);
	}

	@Override
	public void connectorStartScan(int expectedScan) {
		// The expectedScan argument is not passed on; this always starts a plain scan without
		// resetting state.
		startScan(false);
	}

	@Override
	public void connectorUpdateNetworks() {
		postUpdateLoadNetworks();
	}
	
	/**
	 * The dialog cannot be cancelled, so the user must pick: Yes posts the enable task, and No
	 * closes the activity.
	 */
	void displayWiFiEnableDialog() {
		CrashLogger.logInfo(TAG, "Wifi is not enabled, prompting the user");

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog
				.setPositiveButton(
						R.string.dlg_response_yes,
						this::onEnableWifiConfirmed)
				.setNegativeButton(
						R.string.dlg_response_no,
						this::onEnableWifiDeclined)
				.setMessage(R.string.wifi_disabled_msg)
				.setCancelable(false);
		mWifiEnableDialog = alertDialog.create();
		mWifiEnableDialog.show();
	}

	boolean enableWifi() {
		// The access point is turned off first, then Wi-Fi enabling is requested; an exception
		// counts as a failure, and both outcomes show a centred toast.
		WifiApHelper.disableWifiAp(mWifiManager);

		boolean enabling = false;

		try {
			enabling = mWifiManager.setWifiEnabled(true);
		} catch (Exception x) {
			// Ignored, reported by the toast below
		}

		Toast toast = Toast.makeText(this,
				enabling ? R.string.enabling_wifi : R.string.error_enabling_wifi,
				Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
		return enabling;
	}

	public AdvancedOptions getAdvancedOptions() {
		return mAdvancedOptions;
	}

	public NetworkConnector getConnector() {
		return mConnector;
	}

	public APList.SsidFilter getExcludeFilter() {
		return mExcludeFilter;
	}

	/**
	 * Runs 250 ms after Wi-Fi comes up. It processes whatever results exist now, then 500 ms later
	 * onStartupDelayed calls startupIsComplete(true), which scans silently.
	 */
	void getScanResultsAfterEnabling() {
		CrashLogger.logInfo(TAG, "getScanResultsAfterEnabling");
		updateScanButtonState(true);
		processScanResults();
		mTaskHandler.postDelayed(mStartupInitiateScanTimeTask, 500);
	}

	public ScanSettings getSettings() {
		return mSettings;
	}

	/**
	 * Always returns true, so every message counts as handled. Each arg1 code sent with what 4660
	 * removes the matching managed dialog, so the next showDialog rebuilds it through
	 * onCreateDialog with the item given then.
	 */
	@Override
	public boolean handleMessage(Message message) {
		if (mIsDestroyed) {
			return true;
		}

		if (message.what == 4660) {
			switch (message.arg1) {
			case 102:
				removeDialog(DIALOG_ID_ADD_NETWORK);
				break;
				
			case 303:
				removeDialog(DIALOG_ID_ADV_DESC);
				break;

			case 203:
				removeDialog(DIALOG_ID_ADV_ICON);
				break;

			case 403:
				removeDialog(DIALOG_ID_ADV_PASSWORD);
				break;
				
			case 502:
				removeDialog(DIALOG_ID_ADV_ADDRESS);
				break;
				
			case 603:
				removeDialog(DIALOG_ID_ADV_PROXY);
				break;
				
			case 703:
				removeDialog(DIALOG_ID_IBSS_UNSUPPORTED);
				
				// A nonzero arg2 stores false under managerAdHocMessage, mirrors that into the
				// settings, and refreshes the views so they pick up the change.
				if (message.arg2 != 0) {
					SharedPreferences prefs = getSharedPreferences("org.belbevio.WifiControl.Prefs", Context.MODE_PRIVATE);
					if (prefs != null) {
						SharedPreferences.Editor ed = prefs.edit();
						if (ed != null) {
							ed.putBoolean("managerAdHocMessage", false);
							ed.apply();
						}
					}

					mSettings.adHocMessageShown = false;
					mViewMode.setSettings(mSettings, mAPList);
					mViewMode.updateNetworkList(mAPStateWatcher, mAPList);
				}
				break;
				
			case 803:
				removeDialog(DIALOG_ID_ACTION);
				break;
				
			case 5000:
				mViewMode.redrawNetworkList(false);
				break;
			}
		}
		return true;
	}

	/**
	 * Any parked connection is cleared first. If the item needs the key store and it is locked,
	 * the unlock is requested, the target is parked and the method returns; onNetworksLoaded
	 * finishes the connection later. Without a BSSID a plain connect by network id is used.
	 */
	void initiateConnection(Item item, String bssid) {
		mDelayedKeystoreConnectId = -1;
		mDelayedKeystoreConnectSSID = null;
		mDelayedKeystoreConnectBSSID = null;
		mDelayedKeystoreConnectSecurity = -1;

		if (item.requireKeyStoreCache || KeyStoreHelper.needsKeyStore(item.wfcCache)) {
			KeyStoreHelper ksc = KeyStoreHelper.getInstance();
	
			if (ksc != null) {
				if (!ksc.isUnlocked()) {
					ksc.unlock(this);
					
					mDelayedKeystoreConnectId = item.networkId;
					mDelayedKeystoreConnectSSID = item.ssid;
					mDelayedKeystoreConnectBSSID = bssid;
					mDelayedKeystoreConnectSecurity = item.security;
					return;
				}
			}
		}
		
		BestNetworkSwitcher.getInstance(this).resetScanTimes();
		CrashLogger.logInfo(TAG, "Connecting to %d, %s, %s", item.networkId, item.ssid, bssid);

		if (bssid != null) {
			// A local copy, so the listener keeps the connector in use now, even if
			// onActivityResult replaces mConnector before the disconnect completes.
			NetworkConnector connector = mConnector;
			NetworkConnector.ScanStateListener listener = (success, code) ->
					connectWithFeedback(connector, item, bssid, this, success, code);

			// Disconnect first, make sure we're connecting to the proper
			// bssid
			WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
			if (wifiInfo != null && wifiInfo.getNetworkId() == item.networkId) {
				CrashLogger.logInfo(TAG, "Disconnecting first to connect to different bssid");
				mConnector.disconnect(item.networkId, listener);
			}
			else {
				// Not connected to this network, so the listener runs at once with success true
				// and code 0, and the BSSID connect happens immediately.
				listener.onScanState(true, 0);
			}
		}
		else {
			if (!mConnector.connect(item.networkId, item.ssid)) {
				WifiUtils.showToastWithArgs(this, R.string.error_connect_net, item.ssid);
			}
		}
	}

	/**
	 * A negative id from WifiInfo means no network is connected, so the result is false; for
	 * example, an item with networkId -1 does not match a WifiInfo id of -1.
	 */
	public boolean isCurrentlyConnected(Item item) {
		WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
		if (wifiInfo != null) {
			int networkId = wifiInfo.getNetworkId();
			if (networkId >= 0) {
				return item.networkId == networkId;
			}
		}
		return false;
	}

	final void onEnableWifiConfirmed(DialogInterface dialog, int id) {
		CrashLogger.logInfo(TAG, "About to enable WiFi");
		// The enable is posted to the task handler rather than run inside the click callback, and
		// the dialog is cancelled.
		mTaskHandler.post(mEnableWifiTask);
		dialog.cancel();
	}

	final void onEnableWifiDeclined(DialogInterface dialog, int id) {
		finish();
	}

	final void onAutoScanClicked(View v) {
		toggleAutoScan();
	}

	final void onStartScanClicked(View v) {
		startScan(true);
	}

	final void onStartupDelayed() {
		startupIsComplete(true);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 1 returns from PrefsActivity. A changed theme, or a changed dark background
		// under theme 1, restarts the activity; otherwise the connector and its network options
		// are recreated and the views get the reloaded settings.
		switch (requestCode) {
		case 1: {
			
			int theme = mSettings.theme;
			boolean darkBackground = mSettings.darkBackground;
			mSettings.load();

			if (theme != mSettings.theme ||
					(theme == 1 && darkBackground != mSettings.darkBackground)) {
				Toast.makeText(getApplicationContext(), R.string.theme_apply_toast, Toast.LENGTH_SHORT)
					.show();
				startActivity(new Intent(this, WifiControlActivity.class));
				finish();
				return;
			}
			mConnector.destroy();
			mConnector = NetworkConnector.factory(this);
			mNetworkOptions = mConnector.getNetworkOptions();

			mViewMode.setSettings(mSettings, mAPList);
			mViewMode.updateNetworkList(mAPStateWatcher, mAPList);
			
			invalidateOptionsMenu();

			StatusNotifier.updateFromSettings(this, mSettings, mAPStateWatcher.getState());
			
			break;
		}
			
		case 2:
			// Request 2 returns from the billing screen, so premium status is checked again.
			if (mBillingHandler != null) {
				APList.checkPremium(this, mBillingHandler);
			}
			break;
		}
	}

	/**
	 * The title is switched and ads are checked with premium true; when ads are no longer allowed,
	 * the ad helper is destroyed and the views drop the native ad renderer.
	 */
	void onBillingIsPremium() {
		setTitle(R.string.app_name_premium);
		mBillingIsPremium = true;

    mIsAdsEnabled = AdHelper.isAdAllowed(true);
    if (!mIsAdsEnabled) {
  		if (mAdHelper != null) {
  			mAdHelper.onDestroy();
  			mAdHelper = null;
  		}
  		if (mNativeAdRenderer != null) {
  			mNativeAdRenderer = null;
  			mViewMode.onNativeAdChange(null);
  		}
    }
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (mViewMode.onContextItemSelected(item)) {
			return true;
		}
		else {
			return super.onContextItemSelected(item);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		CrashLogger.logInfo(TAG, "onCreate");

		mSettings = new ScanSettings(this);

		Window w = getWindow();

		// Settings are loaded before super.onCreate because the theme has to be applied before the
		// window content is created.
		if (mSettings.theme == 0) {
			setTheme(R.style.WifiTheme_Light);
		}
		else if (mSettings.darkBackground) {
			w.setBackgroundDrawable(new ColorDrawable(0xFF000000));
		}
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		}

		super.onCreate(savedInstanceState);

		mLocationChecker = LocationChecker.create(this);

		mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
		// Only the three actions below are delivered; the first two reload the networks and the
		// third re-checks premium.
		mLocalBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				final String action = intent.getAction();
				if (action != null) {
					onLocalBroadcastAction(action);
				}
			}
		};
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("actionAdvancedRestored");
		intentFilter.addAction("actionForgetWhenCycled");
		intentFilter.addAction("actionPurchaseRestored");
		mLocalBroadcastManager.registerReceiver(mLocalBroadcastReceiver, intentFilter);

		if (mBillingHandler == null) {
			mBillingHandler = new ActionCallback() {
				@Override
				public void onSuccess() {
					SampleNetworks sample = SampleNetworks.get();
					// While SampleNetworks reports live, a successful premium check is routed to
					// onFailure, so premium is not applied.
					if (sample != null && sample.isLive()) {
						onFailure();
						return;
					}

					onBillingIsPremium();
				}
				
				@Override
				public void onFailure() {
					setTitle(R.string.app_name);
					startRestorePurchase();
					mBillingIsPremium = false;
				}
			};
		}

		mAPList = new APList(this);
		mAPStateWatcher = new APStateWatcher(this);
		mScanReceiver = new ScanResultReceiver();
		mExcludeFilter = new APList.SsidFilter();

		mWifiManager = WifiUtils.getWifiManager(this);
		// Without a WifiManager the activity finishes and returns before the view, loader and
		// connector are created.
		if (mWifiManager == null) {
			WifiUtils.showToast(this, R.string.apstate_widget_config_no_wifi_manager);
			finish();
			return;
		}

		// Only the retained loader is taken here; the rest of RetainedState is applied in onStart.
		Object instance = this.getLastNonConfigurationInstance();
		if (instance != null) {
			if (instance instanceof RetainedState) {
				RetainedState retainedState = (RetainedState) instance;
				mNetworkLoader = retainedState.networkLoader;
			}
		}
		
		if (mNetworkLoader == null) {
			mNetworkLoader = new NetworkLoader(this, true, this);
		} else {
			// A retained loader had its listener cleared before the change, so it is pointed back
			// at this new instance.
			mNetworkLoader.setListener(this);
		}

		mConnector = NetworkConnector.factory(this);
		mNetworkOptions = mConnector.getNetworkOptions();
		mAdvancedOptions = AdvancedOptions.getInstance(this);

		initializeViewMode(mSettings.viewMode);

		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
		if (pm != null) {
			// A dim-screen wake lock, acquired only while auto scan runs; ON_AFTER_RELEASE keeps
			// the screen on briefly after release.
			mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK
					| PowerManager.ON_AFTER_RELEASE,
					getString(R.string.app_name));
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		mViewMode.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		// The add-network dialog needs no item, so it is built before the bundle is read.
		if (id == DIALOG_ID_ADD_NETWORK) {
			return new DlgAddNetwork(this, mDialogHandler, this);
		}
		
		Item item = null;
		
		if (args != null) {
			// The class loader is set so the bundle can unparcel the app's Item class; when args
			// are present but hold no item, null is returned and no dialog is shown.
			args.setClassLoader(getClassLoader());
			item = args.getParcelable(KEY_DIALOG_ITEM);
			if (item == null) {
				return null;
			}
		}

		switch (id) {
		case DIALOG_ID_ACTION:
			// Code 803 passed here is the arg1 that handleMessage uses to remove DIALOG_ID_ACTION.
			return new DlgNetworkAction(this, mDialogHandler,
					803, this, item,
					mAPStateWatcher, mSettings);

		case DIALOG_ID_ADV_DESC:
			return new DlgAdvDescription(this, mDialogHandler, this, item);
			
		case DIALOG_ID_ADV_ICON:
			return new DlgAdvIcon(this, mDialogHandler, this, item);
			
		case DIALOG_ID_ADV_PASSWORD:
			return new DlgAdvPassword(this, mDialogHandler, this, item);

		case DIALOG_ID_ADV_ADDRESS:
			IPAddress ipAddress = mNetworkOptions.getIPAddress(item);
			return new DlgAdvAddress(this, mDialogHandler, this, item, ipAddress);
			
		case DIALOG_ID_ADV_PROXY:
			ProxyConfig proxyConfig = mNetworkOptions.getProxyConfig(item);
			return new DlgAdvProxy(this, mDialogHandler, this, item, proxyConfig);
			
		case DIALOG_ID_IBSS_UNSUPPORTED:
			return new DlgIbssUnsupportedNetwork(this, mDialogHandler, item);
			
		case DIALOG_ID_DUPLICATE_NETWORKS:
			return createHasDuplicateNetworks();
		}
		
		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.main_activity_menu, menu);
		if (DebugSettings.isDebugVersion()) {
			mi.inflate(R.menu.main_activity_menu_debug, menu);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		// Set before super.onDestroy so any callback arriving during teardown already sees the
		// activity as destroyed.
		mIsDestroyed = true;
		super.onDestroy();

		// Drops pending dialog-removal messages and every queued task, so no delayed work runs
		// against the dead activity.
		mDialogHandler.removeMessages(4660);
		mTaskHandler.removeCallbacksAndMessages(null);

		if (mConnector != null) {
			mConnector.destroy();
		}
		
		if (mNetworkLoader != null) {
			mNetworkLoader.stop();
			mNetworkLoader = null;
		}

		if (mLocalBroadcastManager != null && mLocalBroadcastReceiver != null) {
			mLocalBroadcastManager.unregisterReceiver(mLocalBroadcastReceiver);
			mLocalBroadcastReceiver = null;
		}
		
		if (mAdHelper != null) {
			mAdHelper.onDestroy();
			mAdHelper = null;
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Clears the matching field so the next show builds a fresh dialog, then retries the
		// easy-mode prompt that an open dialog may have blocked.
		if (mDlgChangeLog == dialog) {
			mDlgChangeLog = null;
		} else if (mDlgAbout == dialog) {
			mDlgAbout = null;
		} else if (mDlgRadarHelp == dialog) {
			mDlgRadarHelp = null;
		} else if (mDlgNetworkIsReadOnly == dialog) {
			mDlgNetworkIsReadOnly = null;
		}
		
		if (mIsEasyModeNeeded) {
			showHasDuplicateNetworksImpl();
		}
	}

	@Override
	public void onDlgAddNetwork(DlgAddNetwork dlg, APList.AddRequest request) {
		// A negative id means the add failed, and the dialog stays open; on success the networks
		// reload, a scan starts and the dialog closes.
		int id = mAPList.addNetworkToKnown(this, request, mNetworkOptions);
		if (id >= 0) {
			postUpdateLoadNetworks();
			startScan(false);
			DialogUtil.dismiss(dlg);
		}
	}

	@Override
	public void onExpectedScanCleared() {
		mViewMode.redrawNetworkList(false);
	}

	public void onListHasDuplicateNames() {
		// Posted rather than run directly, so the prompt appears after the current call returns.
		mTaskHandler.post(mDuplicateNamesTask);
	}
	
	void onLocalBroadcastAction(String action) {
		switch (action) {
		case "actionAdvancedRestored":
		case "actionForgetWhenCycled":
			postUpdateLoadNetworks();
			break;
		case "actionPurchaseRestored":
			APList.checkPremium(this, mBillingHandler);
			break;
		}
	}

	boolean onNetworkAction(DlgNetworkAction.ActionRequest request) {
		Item item = request.item;

		switch (request.action) {
		// After an auth error the stored security is replaced and the new id, SSID and BSSID are
		// copied into item; otherwise a matching known entry's id is reused, or an unknown network
		// is added. Any failure shows a toast and returns false, which keeps the dialog open.
		case CONNECT: {
			if (item.is_auth_error && request.securityController != null) {
				Item newItem = mAPList.updateKnownItem(item.networkId,
						request.securityController);
	
				if (newItem == null) {
					WifiUtils.showToastWithArgs(this, R.string.error_config_net, item.ssid);
					return false;
				}
	
				// Copy the networkId, ssid and bss back into item
				item.networkId = newItem.networkId;
				item.ssid = newItem.ssid;
				item.knownBss = newItem.knownBss;
			} else {
				Item foundItem = mAPList.findMatchingKnown(item);
				if (foundItem != null && foundItem.networkId >= 0) {
					item.networkId = foundItem.networkId;
				}
				else if (!item.is_known) {
					int newnetid = mAPList.addNetworkDirect(item.ssid, null, request.securityController, request.ipAddress, request.proxyConfig, mNetworkOptions);
		
					if (newnetid < 0) {
						WifiUtils.showToastWithArgs(this, R.string.error_config_net, item.ssid);
						return false;
					}
		
					item.networkId = newnetid;
				}
			}
	
			// The forget-when-cycled choice is written and flushed before connecting, so it is
			// stored even if the connection fails.
			if (request.forgetStore != null) {
				request.forgetStore.setEntry(item.ssid, item.security, request.forgetWhenCycled);
				request.forgetStore.flush();
			}
			
			initiateConnection(item, request.bssid);
			break;
		}

		case DISCONNECT: {
			if (!mConnector.disconnect(item.networkId)) {
				WifiUtils.showToastWithArgs(this, R.string.error_disconnect_net, item.ssid);
				return false;
			}

			postUpdateLoadNetworks();
			break;
		}

		case FORGET: {
			if (!mConnector.forget(item.networkId)) {
				WifiUtils.showToastWithArgs(this, R.string.error_remove_net, item.ssid);
				return false;
			}

			postUpdateLoadNetworks();
			break;
		}
		
		}
		return true;
	}

	@Override
	public void onNetworksLoaded(List<WifiConfiguration> configured, List<ScanResult> scanResults) {
		CrashLogger.logInfo(TAG, "onNetworksLoaded");

		if (mAPList != null && mAPStateWatcher != null) {
			if (mLocationChecker != null) {
				mLocationChecker.update((scanResults != null && scanResults.size() != 0), haveVisibleDialogs());
			}
		
			mAPList.rebuildNetworkList(configured, scanResults, mAPStateWatcher.getState(), mSettings);

			mViewMode.updateNetworkList(mAPStateWatcher, mAPList);

			if (mAPList.hasNewNetworks(mExcludeFilter)) {
				if (mSettings.playSound && !TextUtils.isEmpty(mSettings.soundUri)) {
					// A single MediaPlayer is reused: it is reset before each new data source and
					// released in onStop.
					if (mMediaPlayer == null) {
						mMediaPlayer = new MediaPlayer();
					} else {
						mMediaPlayer.reset();
					}
	
					try {
						Uri uri = Uri.parse(mSettings.soundUri);
						mMediaPlayer.setDataSource(this, uri);
						mMediaPlayer.prepare();
						mMediaPlayer.start();
					} catch (IOException err) {
						mSettings.soundUri = null;
					}
				}
	
				if (mSettings.vibrate) {
					if (!mVibratorInitialized) {
						mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
						mVibratorInitialized = true;
					}
					if (mVibrator != null) {
						mVibrator.vibrate(500);
					}
				}
			}
	
			// Connect to the network that was waiting for the key store
			if (mDelayedKeystoreConnectId >= 0) {
				// The parked fields are cleared before the lookup, so the parked connection runs
				// at most once; if the key store is still locked, or the item is gone, it is
				// dropped.
				String bssid = mDelayedKeystoreConnectBSSID;
				APList.Item item = mAPList.findKnownItem(mDelayedKeystoreConnectId, mDelayedKeystoreConnectSSID,
						mDelayedKeystoreConnectSecurity);
	
				mDelayedKeystoreConnectId = -1;
				mDelayedKeystoreConnectSSID = null;
				mDelayedKeystoreConnectBSSID = null;
				mDelayedKeystoreConnectSecurity = -1;
	
				if (item != null) {
					KeyStoreHelper ksc = KeyStoreHelper.getInstance();
					if (ksc != null && ksc.isUnlocked()) {
						initiateConnection(item, bssid);
					}
				}
			}
		}
	}

	/**
	 * If the previous auto scan has not yet reported results, this only reschedules. If a new scan
	 * fails to start, it returns false without reposting, which ends the chain. An interval of 15
	 * gives a delay of 15 × 1000 = 15000 ms.
	 */
	boolean onNextAutoScan() {
		if (!mAutoScanInProgress) {
			if (!startScan(false)) {
				return false;
			}
			mAutoScanInProgress = true;
		}

		mTaskHandler.postDelayed(mAutoScanTask,
				mSettings.autoScanInterval * 1000);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_about:
			showDialogAbout();
			break;
		case R.id.menu_add_network:
			showDialog(DIALOG_ID_ADD_NETWORK);
			break;
		case R.id.menu_list:
			switchViewMode(0);
			break;
		case R.id.menu_radar:
			switchViewMode(1);
			break;
		case R.id.menu_settings:
			startActivityForResult(new Intent(this, PrefsActivity.class), 1);
			break;
		case R.id.menu_close:
			// A disableOnClose value of 0 turns Wi-Fi off before finishing, and
			// onPrepareOptionsMenu titles the item to match.
			if (mSettings.disableOnClose == 0) {
				if (mWifiManager != null && mWifiManager.isWifiEnabled()) {
					mWifiManager.setWifiEnabled(false);
				}
			}
			finish();
			break;
		case R.id.menu_change_log:
			showDialogChangeLog();
			break;
		case R.id.menu_backup_restore:
			// Non-premium users are sent to the billing screen with request code 2 instead of to
			// backup and restore.
			if (!mBillingIsPremium) {
				startActivityForResult(new Intent(this, ZBillingActivityV3.class), 2);
			}
			else {
				startActivity(new Intent(this, BackupRestoreActivity.class));
			}
			break;
		case R.id.menu_buy_premium:
			if (!mBillingIsPremium) {
				startActivityForResult(new Intent(this, ZBillingActivityV3.class), 2);
			}
			break;
		case R.id.menu_debug_reset_license:
			APList.clearPurchaseState(this);
			finish();
			break;
		case R.id.menu_debug_purchase_screen:
			startActivityForResult(new Intent(this, ZBillingActivityV3.class), 2);
			break;
		default:
			return false;
		}
		return true;
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// Keeps viewMode in step with swipes, so switchViewMode's comparison and the saved
		// settings reflect the page on screen.
		switch (position) {
		case 0:
			mSettings.viewMode = 0;
			break;
		case 1:
			mSettings.viewMode = 1;
			break;
		}
		updateForSelectedPage(position);
	}

	/**
	 * Saves settings and advanced options, triggering a backup only when the options save reports
	 * true. Stopping auto scan releases the wake lock but keeps mAutoScanEnabled, so resumption is
	 * possible. The info dialogs are dismissed and their fields set to null.
	 */
	@Override
	protected void onPause() {
		CrashLogger.logInfo(TAG, "Entering onPause");
		super.onPause();

		mSettings.save();

		if (mAdvancedOptions.save()) {
			triggerBackup();
		}

		stopAutoScan();

		mDlgAbout = DialogUtil.dismiss(mDlgAbout);
		mDlgChangeLog = DialogUtil.dismiss(mDlgChangeLog);
		mDlgRadarHelp = DialogUtil.dismiss(mDlgRadarHelp);

		if (mLocationChecker != null) {
			mLocationChecker.dismiss();
		}
		
		if (mAdHelper != null) {
			// The ad helper is stopped only when the activity is finishing, but it is paused on
			// every onPause.
			if (mIsAdsEnabled && isFinishing()) {
				mAdHelper.onStop();
			}
			mAdHelper.onPause();
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.menu_buy_premium);
		if (item != null) {
			item.setVisible(!mBillingIsPremium);
			item.setEnabled(!mBillingIsPremium);
		}

		item = menu.findItem(R.id.menu_close);
		if (item != null) {
			if (mSettings.disableOnClose == 0) {
				item.setTitle(R.string.menu_disable_and_close);
			} else {
				item.setTitle(R.string.menu_keep_and_close);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onReloadNetworks() {
		postUpdateLoadNetworks();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mAdHelper != null) {
			mAdHelper.onResume();
		}
	}

	/**
	 * The loader's listener is cleared and the field set to null, so onDestroy does not stop the
	 * loader handed to the next instance.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		CrashLogger.logInfo(TAG, "onRetainNonConfigurationInstance");
		
		RetainedState retainedState = new RetainedState();

		retainedState.apList = mAPList;
		retainedState.autoScanEnabled = mAutoScanEnabled;
		retainedState.easyModePrompted = mIsEasyModePrompted;
		if (mNetworkLoader != null) {
			retainedState.networkLoader = mNetworkLoader;
			mNetworkLoader.setListener(null);
			mNetworkLoader = null;
		}
		if (mLocationChecker != null) {
			retainedState.locationCheckSuppressed = mLocationChecker.isSuppressed();
		}

		return retainedState;
	}

	void onScanResults(Intent intent) {
		CrashLogger.logInfo(TAG, "onScanResults: %s", intent);
		// The expected-scan marker is cleared before processing, so the views stop showing a scan
		// as pending.
		mAPStateWatcher.clearExpectedScan();
		processScanResults();
	}

	@Override
	protected void onStart() {
		CrashLogger.logInfo(TAG, "onStart");

		super.onStart();

		// Assumed true unless the Wi-Fi-off branch below sets it false to wait for
		// onUpdateWifiState.
		mStartupDone = true;
		mAutoScanInProgress = false;

		APList.checkPremium(this, mBillingHandler);

		mAPStateWatcher.register(this);
		mAPStateWatcher.addListener(this);

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		intentFilter.addAction("android.net.wifi.NETWORK_IDS_CHANGED");
		intentFilter.addAction("android.net.wifi.LINK_CONFIGURATION_CHANGED");
		registerReceiver(mScanReceiver, intentFilter);

		StatusNotifier.updateFromSettings(this, mSettings, mAPStateWatcher.getState());
		
		Object reconfig = getLastNonConfigurationInstance();

		// With Wi-Fi off, the scan controls are disabled and the network dialogs removed. Wi-Fi is
		// then enabled automatically if the settings ask for it, or the user is prompted, unless
		// Wi-Fi is already enabling.
		if (!WifiUtils.isSpecialDevice() && !mWifiManager.isWifiEnabled()) {
			mStartupDone = false;
			updateScanButtonState(false);

			removeDialog(DIALOG_ID_ACTION);
			removeDialog(DIALOG_ID_ADD_NETWORK);
			removeDialog(DIALOG_ID_IBSS_UNSUPPORTED);
			removeDialog(DIALOG_ID_DUPLICATE_NETWORKS);
			
			if (mSettings.enableWifiOnStart) {
				mTaskHandler.post(mEnableWifiTask);
			} else if (mWifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLING) {
				displayWiFiEnableDialog();
			}
		} else if (reconfig != null && reconfig instanceof RetainedState) {
			RetainedState reconfigSave = (RetainedState) reconfig;

			// The retained list, auto-scan flag and prompt flag replace the fresh ones, and the
			// views are re-pointed at the retained list.
			mAPList = reconfigSave.apList;
			mAutoScanEnabled = reconfigSave.autoScanEnabled;
			mIsEasyModePrompted = reconfigSave.easyModePrompted;
			
			if (mLocationChecker != null) {
				mLocationChecker.setSuppressed(reconfigSave.locationCheckSuppressed);
			}

			updateScanButtonState(true);
			mViewMode.setSettings(mSettings, mAPList);
			mViewMode.updateNetworkList(mAPStateWatcher, mAPList);
			// The timer that onPause stopped runs again after a configuration change.
			if (mAutoScanEnabled) {
				startAutoScan();
			}
		} else {
			updateScanButtonState(true);
			// A normal first start: the enabled controls are shown and a load and scan follow at
			// once.
			startupIsComplete(false);
		}

    // Ads are set up or torn down to match the current premium flag; refreshRemoteConfig is told
    // whether this start follows a configuration change.
    mIsAdsEnabled = AdHelper.isAdAllowed(mBillingIsPremium);
		if (mIsAdsEnabled && mAdHelper == null) {
			mAdHelper = new AdHelper(this, this::onNativeAdChange);
		}
		else if (!mIsAdsEnabled && mAdHelper != null) {
			mViewMode.onNativeAdChange(null);
			mAdHelper.onDestroy();
			mAdHelper = null;
			mNativeAdRenderer = null;
		}
		if (mAdHelper != null) {
			mAdHelper.refreshRemoteConfig(reconfig != null);
		}
		
		// The change log shows when the stored value differs from this constant; storing the
		// constant means it shows once, and never after a configuration change.
		if (reconfig == null && mSettings.changelogVersion != 40030001) {
			mSettings.changelogVersion = 40030001;
			showDialogChangeLog();
		}
	}

	@Override
	protected void onStop() {
		CrashLogger.logInfo(TAG, "Entering onStop");

		super.onStop();

		// Undoes the registrations made in onStart; clearing the task handler also cancels any
		// pending auto scan and startup step.
		mAPStateWatcher.removeListener(this);
		mAPStateWatcher.unregister(this);
		unregisterReceiver(mScanReceiver);

		mTaskHandler.removeCallbacksAndMessages(null);

		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		
		mWifiEnableDialog = DialogUtil.dismiss(mWifiEnableDialog);
		mDlgNetworkIsReadOnly = DialogUtil.dismiss(mDlgNetworkIsReadOnly);

		CrashLogger.reset(false);
	}

	@Override
	public void onUpdateWifiState(APState state) {
		CrashLogger.logInfo(WifiControlActivity.TAG,
				"onUpdateWifiState: state = %s, startupDone = %b, wifiEnabled = %b",
				state, mStartupDone, mWifiManager.isWifiEnabled());

		// The first state update after Wi-Fi is enabled runs the delayed startup (250 ms, then the
		// results, then a scan); later updates refresh the signal level and views instead.
		if (!mStartupDone && mWifiManager.isWifiEnabled()) {
			mStartupDone = true;

			CrashLogger.logInfo(TAG, "mStartupDone = false, posted mStartupGetResultsTimeTask");

			updateScanButtonState(true);
			mTaskHandler.postDelayed(mStartupGetResultsTimeTask, 250);
		} else {
			mAPList.updateCurrentLevel(state);
			mViewMode.onUpdateWifiState(this, state);

			switch (state.state) {
			case APState.AP_NOT_CONNECTED:
			case APState.AP_CONNECTION_FAILED:
				postUpdateLoadNetworks();
				break;

			case APState.AP_CONNECTED:
				// A reload happens only on the change into the connected state, not on repeated
				// connected updates.
				if (state.prevState != APState.AP_CONNECTED) {
					postUpdateLoadNetworks();
				}

				if (mIsAdsEnabled && mAdHelper != null) {
					mAdHelper.onNetworkConnected();
				}
				break;

			case APState.AP_AUTH_ERROR:
				// An auth error without a network id is matched to a known network by SSID.
				if (state.network_id < 0 && state.ssid != null && mAPList != null) {
					state.network_id = mAPList.findKnownNetworkId(state.ssid);
				}

				// If this is still a known network
				if (state.network_id >= 0) {
					// Disable it
					mWifiManager.disableNetwork(state.network_id);

					Item item = mAPList.getKnownItem(state.network_id);
					if (item != null) {
						item.is_auth_error = true;
						// Marking the item lets the CONNECT action take the auth-error path, which
						// replaces the stored security.
						showNetworkDialog(item, DIALOG_ID_ACTION);
					}
				}
				break;
			}
		}
	}

	/**
	 * Every reload request goes through here; the results come back through onNetworksLoaded, the
	 * listener callback this activity registers on the loader.
	 */
	void postUpdateLoadNetworks() {
		CrashLogger.logInfo(TAG, "postUpdateLoadNetworks");
		mNetworkLoader.load();
	}

	void processScanResults() {
		CrashLogger.logInfo(TAG, "processScanResults");

		// Clears the in-progress flag so the next auto-scan tick starts a new scan; with auto scan
		// off, the exclude filter is turned back on before the reload.
		mAutoScanInProgress = false;

		if (!mAutoScanEnabled) {
			mExcludeFilter.enabled = true;
		}

		mViewProgress.hide();
		postUpdateLoadNetworks();
		
		CrashLogger.logInfo(TAG, "processScanResults new APStateWatcher state = [%s]", mAPStateWatcher.getState());
	}

	/**
	 * Created on first use and reused until dismissed; onDismiss sets the field back to null.
	 */
	public void showDialogAbout() {
		if (mDlgAbout == null) {
			mDlgAbout = new DlgAbout(this);
			mDlgAbout.setOnDismissListener(this);
		}
		mDlgAbout.show();
	}

	public void showDialogChangeLog() {
		if (mDlgChangeLog == null) {
			CharSequence text = WifiUtils.readRawStyledText(this, R.raw.changelog);
			mDlgChangeLog = new DlgTextFile(this, R.string.change_log_title, text);
			mDlgChangeLog.setOnDismissListener(this);
		}
		mDlgChangeLog.show();
	}

	public void showDialogRadarHelp() {
		if (mDlgRadarHelp == null) {
			CharSequence text = WifiUtils.readRawText(this, R.raw.radar);
			mDlgRadarHelp = new DlgTextFile(this, R.string.radar_help_title, text);
			mDlgRadarHelp.setOnDismissListener(this);
		}
		mDlgRadarHelp.show();
	}

	/**
	 * A password change is refused with a toast while the item is connected, and the address and
	 * proxy dialogs return silently when the network options cannot set them. The item travels to
	 * onCreateDialog in the bundle.
	 */
	public void showNetworkDialog(Item item, int dialogId) {
		switch (dialogId) {
		case DIALOG_ID_ADV_PASSWORD:
			if (isCurrentlyConnected(item)) {
				WifiUtils.showToastWithArgs(this, R.string.disconnect_first_to_change_password, item.ssid);
				return;
			}
			break;

		case DIALOG_ID_ADV_ADDRESS:
			if (!mNetworkOptions.canSetIPAddress(item)) {
				return;
			}
			break;

		case DIALOG_ID_ADV_PROXY:
			if (!mNetworkOptions.canSetProxy(item)) {
				return;
			}
			break;
		}

		Bundle bundle = new Bundle();
		bundle.putParcelable(KEY_DIALOG_ITEM, item);
		
		showDialog(dialogId, bundle);
	}

	public void showNetworkIsReadOnlyDialog() {
		if (mDlgNetworkIsReadOnly == null) {
			mDlgNetworkIsReadOnly = new DlgMarshOwnNetworks(this);
			mDlgNetworkIsReadOnly.setOnDismissListener(this);
		}
		mDlgNetworkIsReadOnly.show();
	}

	/**
	 * A SecurityException or a missing target activity is shown as a toast instead of crashing.
	 */
	@Override
	public void startActivity(Intent intent) {
		try {
			super.startActivity(intent);
		} catch (SecurityException | ActivityNotFoundException x) {
			WifiUtils.showToastText(this, x.toString());
		}
	}

	/**
	 * Removing the callback first keeps only one auto-scan task queued; the first scan comes after
	 * one full interval, and the wake lock is taken only if it is not already held.
	 */
	void startAutoScan() {
		mTaskHandler.removeCallbacks(mAutoScanTask);
		mTaskHandler.postDelayed(mAutoScanTask, mSettings.autoScanInterval * 1000);

		if (mWakeLock != null && !mWakeLock.isHeld()) {
			mWakeLock.acquire();
		}
	}

	void startRestorePurchase() {
		if (mBillingRestorePurchase == null) {
			mBillingRestorePurchase = new PurchaseRestorer(this);
		}
		mBillingRestorePurchase.start();
	}

	/**
	 * Same as startScanSilent, but a failed start shows a toast.
	 */
	boolean startScan(boolean resetState) {
		if (startScanSilent(resetState)) {
			return true;
		}
		WifiUtils.showToast(this, R.string.scan_start_error);
		return false;
	}

	/**
	 * When SampleNetworks is present, its data replaces a real scan and the call counts as
	 * successful; otherwise the progress bar appears only if the system accepted the scan.
	 */
	boolean startScanSilent(boolean resetState) {
		CrashLogger.logInfo(TAG, "startScanSilent, reset = %b", resetState);

		if (resetState) {
			CrashLogger.logInfo(TAG, "reset the network list");
			mAPStateWatcher.clearExpectedScan();
		}

		SampleNetworks sample = SampleNetworks.get();
		if (sample != null) {
			mAPList.reset(sample);
			mAPStateWatcher.initFromMock(sample, this);
			mViewMode.updateNetworkList(mAPStateWatcher, mAPList);
			return true;
		}

		boolean started = mWifiManager.startScan();
		CrashLogger.logInfo(TAG, "WifiManager.startScan returned %b", started);
		if (started) {
			mViewProgress.show();
		}
		return started;
	}

	/**
	 * Always requests a load. Auto scan resumes if enabled, or starts if the settings ask for it
	 * on start; otherwise a single scan runs, silent when delayed so no error toast appears during
	 * Wi-Fi start-up.
	 */
	void startupIsComplete(boolean delayed) {
		CrashLogger.logInfo(TAG, "startupIsComplete: delayed = %b", delayed);
		if (mAPStateWatcher != null) {
			postUpdateLoadNetworks();
		}

		if (mAutoScanEnabled) {
			startAutoScan();
		} else if (mSettings.autoScanOnStart) {
			mAutoScanEnabled = true;
			WifiUtils.showToast(this, R.string.auto_scan_started);
			startAutoScan();
			updateScanButtonState(true);
		} else if (delayed) {
			startScanSilent(false);
		} else {
			startScan(true);
		}
	}

	void stopAutoScan() {
		mAutoScanInProgress = false;
		mTaskHandler.removeCallbacks(mAutoScanTask);

		if (mWakeLock != null && mWakeLock.isHeld()) {
			mWakeLock.release();
		}

	}

	/**
	 * Flips the flag, starts or stops the timer and wake lock, and refreshes the scan buttons.
	 */
	void toggleAutoScan() {
		if (mAutoScanEnabled) {
			WifiUtils.showToast(this, R.string.auto_scan_stopped);
			mAutoScanEnabled = false;
			stopAutoScan();
		} else {
			WifiUtils.showToast(this, R.string.auto_scan_started);
			mAutoScanEnabled = true;
			startAutoScan();
		}
		updateScanButtonState(true);
	}

	void triggerBackup() {
		if (mBillingIsPremium) {
			BackupDataHelper.triggerDataChanged(this);
		}
	}

	/**
	 * Manual scan stays disabled while auto scan is on. For example, enable true with auto scan on
	 * leaves the auto button enabled and checked, and the start button disabled.
	 */
	void updateScanButtonState(boolean enable) {
		mButtonAutoScan.setEnabled(enable);
		mButtonAutoScan.setChecked(mAutoScanEnabled);

		mButtonStartScan.setEnabled(enable && !mAutoScanEnabled);

		mSpinnerWifiListKind.setEnabled(enable);
		mSpinnerWifiListSort.setEnabled(enable);
	}

}
