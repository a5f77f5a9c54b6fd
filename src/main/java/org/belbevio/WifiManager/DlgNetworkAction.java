/*
 * Shows the action dialog for one access point and turns the user's choice into an ActionRequest
 * for the NetworkActionListener. onCreate reads the current AP state from the APStateWatcher to
 * decide whether the item is the live connection. It then picks a layout and a set of buttons,
 * recorded in the mButtons bitmask, fills in the details, and routes the Connect, Disconnect and
 * Forget buttons to onClick(View). For unknown or auth-failed networks a SecurityController
 * reports edits back through onValidationChanged, as does an AdvancedSettingsController for
 * unknown ones. This keeps Connect enabled only while all entered values are valid.
 */
package org.belbevio.WifiManager;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import org.belbevio.WifiManager.controller.AdvancedSettingsController;
import org.belbevio.WifiManager.controller.OnValidationListener;
import org.belbevio.WifiManager.controller.SecurityController;
import org.belbevio.WifiManager.controller.ValidationSender;
import org.belbevio.WifiManager.util.VendorLookup;

public class DlgNetworkAction extends DlgNetwork implements DialogInterface.OnClickListener, View.OnClickListener,
        OnValidationListener {

    /**
     * Flags combined into mButtons. CONNECT and DISCONNECT both use the positive button, and none
     * of the masks chosen in onCreate contains both of them.
     */
    private static final int BUTTON_CONNECT = 0x01;
    private static final int BUTTON_DISCONNECT = 0x02;
    private static final int BUTTON_FORGET = 0x04;

    public DlgNetworkAction(Context context, Handler uiHandler, int removeArg, DialogListeners.NetworkActionListener listener,
                            APList.Item item, APStateWatcher apStateWatcher, ScanSettings settings) {
        super(context, item, R.string.ap_actions_caption, uiHandler, removeArg);
        mHandler = uiHandler;
        mListener = listener;
        mAPStateWatcher = apStateWatcher;
        mSettings = settings;
    }

    private Handler mHandler;
    private DialogListeners.NetworkActionListener mListener;
    private APStateWatcher mAPStateWatcher;

    private ScanSettings mSettings;
    private SecurityController mSecurityController;
    private AdvancedSettingsController mAdvancedSettingsController;
    /**
     * Bitmask set once in onCreate. onClick starts an action only when the clicked button's flag
     * is in it.
     */
    private int mButtons;
    private Button mButtonConnect;
    private Button mButtonDisconnect;
    private Button mButtonForget;

    /**
     * mForgetStore is fetched only when this checkbox is shown, so onClick checks both the
     * visibility and the store before using them.
     */
    private CheckBox mCheckForgetWhenCycled;
    private NetworkKeys mForgetStore;
    private CheckBox mCheckConnectToBSS;

    /**
     * Mode 0 shows only an icon picked from the level and clears the text. Any other mode shows
     * text formatted for that mode and removes the drawables. The listener is attached only while
     * the view is not yet clickable. Because setOnClickListener makes a view clickable, the rebind
     * after each click does not stack listeners.
     */
    private void bindSignalLevel(TextView signalView) {
        if (mSettings.signalDisplayMode == 0) {
            signalView.setText(null);
            signalView.setCompoundDrawablesWithIntrinsicBounds(
                    WifiUtils.signalIconResId(mItem.level), 0, 0, 0);
        }
        else {
            signalView.setText(WifiUtils.formatSignal(mItem.level, mSettings.signalDisplayMode));
            signalView.setCompoundDrawables(null, null, null, null);
        }

        if (!signalView.isClickable()) {
            signalView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSignalLevelClick(signalView, v);
                }
            });
        }
    }

    final void onSignalLevelClick(TextView signalView, View v) {
        mSettings.cycleSignalMode();
        // The mode is cycled before the message is sent, so the handler and the rebind below both
        // see the new mode.
        mHandler.obtainMessage(4660, 5000, 0).sendToTarget();
        bindSignalLevel(signalView);
    }

    private void showKnownIsReadOnly() {
        mListener.OnDlgNetworkIsReadOnly(this, mItem);
    }

    /**
     * Only Cancel arrives here. The Connect, Disconnect and Forget buttons get View listeners in
     * onCreate, which take the place of this path.
     */
    @Override
    public void onClick(DialogInterface d, int which) {
        switch (which) {
            case BUTTON_NEGATIVE:
                dismiss();
                break;
        }
    }

    enum ActionType {
        CONNECT, DISCONNECT, FORGET
    }

    /**
     * Disconnect and Forget requests carry only item and action. Connect also fills bssid and,
     * where available, the security controller, the IP and proxy settings, and the
     * forget-when-cycled choice.
     */
    public static class ActionRequest {
        APList.Item item;
        ActionType action;
        SecurityController securityController;
        ProxyConfig proxyConfig;
        IPAddress ipAddress;

        NetworkKeys forgetStore;
        boolean forgetWhenCycled;

        String bssid;
    }

    @Override
    public void onClick(View v) {
        // Stays null when the clicked view is not one of the three buttons, or its flag is not in
        // mButtons; in that case nothing is sent.
        ActionType actionType = null;

        if (mButtonConnect == v) {
            if ((mButtons & BUTTON_CONNECT) != 0)
                actionType = ActionType.CONNECT;
        }
        else if (mButtonDisconnect == v) {
            if ((mButtons & BUTTON_DISCONNECT) != 0)
                actionType = ActionType.DISCONNECT;
        }
        else if (mButtonForget == v) {
            if ((mButtons & BUTTON_FORGET) != 0)
                actionType = ActionType.FORGET;
        }

        if (actionType != null) {
            ActionRequest actionRequest = new ActionRequest();

            // The request gets its own Item built from mItem, rather than the dialog's instance.
            actionRequest.item = new APList.Item(mItem);
            actionRequest.action = actionType;

            if (actionType == ActionType.CONNECT) {
                if (mCheckConnectToBSS != null &&
                        mCheckConnectToBSS.getVisibility() == View.VISIBLE &&
                        mCheckConnectToBSS.isChecked()) {
                    actionRequest.bssid = mItem.bss;
                }
                else {
                    // Used when the checkbox is absent, hidden or unchecked. connectWithBssid
                    // treats "any" as no BSSID when it is given no known BSSID.
                    actionRequest.bssid = "any";
                }

                if (mSecurityController != null) {
                    // The controller object itself is handed over, not a snapshot of its values.
                    actionRequest.securityController = mSecurityController;
                }

                if (mAdvancedSettingsController != null) {
                    actionRequest.ipAddress = mAdvancedSettingsController.getIPAddress();
                    actionRequest.proxyConfig = mAdvancedSettingsController.getProxyConfig();
                }

                // The checkbox is visible only for an unknown network that can be connected.
                // Otherwise forgetStore stays null and forgetWhenCycled stays false.
                if (mCheckForgetWhenCycled != null &&
                        mCheckForgetWhenCycled.getVisibility() == View.VISIBLE &&
                        mForgetStore != null) {
                    actionRequest.forgetStore = mForgetStore;
                    actionRequest.forgetWhenCycled = mCheckForgetWhenCycled.isChecked();
                }
            }

            mListener.OnDlgNetworkAction(this, actionRequest);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        final Context context = getContext();
        // This APState object is the watcher's, so the address and BSSID written into it below are
        // visible to other holders of it.
        final APState apState = mAPStateWatcher.getState();

        /*
         * Determine buttons
         */
        final boolean connected;
        final boolean live;
        final WifiInfo connInfo;

        // A negative network_id never counts as connected, even if mItem.networkId is negative
        // too. An item in auth error is never treated as connected.
        connected = !mItem.is_auth_error
                && apState.state == APState.AP_CONNECTED
                && apState.network_id >= 0
                && apState.network_id == mItem.networkId;

        WifiManager wfm = WifiUtils.getWifiManager(context);
        connInfo = wfm != null ? wfm.getConnectionInfo() : null;

        if (!connected) {
            // live means connected with connection info available. Only then are the IP address
            // and link speed shown, and Disconnect offered.
            live = false;
        }
        else if (connInfo == null) {
            live = false;
        }
        else {
            // These values are read later to show the IP address and to decide whether the BSS
            // text is shown in italics.
            apState.addr = connInfo.getIpAddress();
            apState.bss = connInfo.getBSSID();
            live = true;
        }

        /*
         * Determine layout
         */
        final int buttons;
        final int layoutId;

        // An auth error gets Connect and Forget with the password layout. A known live network
        // gets Disconnect and Forget. A known network that is not live but seen, hidden or
        // lingering gets Connect and Forget. Any other known network gets only Forget. An unknown
        // network gets only Connect.
        if (mItem.is_auth_error) {
            buttons = BUTTON_CONNECT | BUTTON_FORGET;
            layoutId = R.layout.advanced_network_password_content;
        }
        else if (mItem.is_known) {
            if (live) {
                buttons = BUTTON_DISCONNECT | BUTTON_FORGET;
                layoutId = R.layout.apaction_dialog_live;
            }
            else if (mItem.is_live || mItem.is_hidden || mItem.is_linger) {
                buttons = BUTTON_CONNECT | BUTTON_FORGET;
                layoutId = R.layout.apaction_dialog_live;
            }
            else {
                buttons = BUTTON_FORGET;
                layoutId = R.layout.apaction_dialog_known_notvisible;
            }
        }
        else {
            buttons = BUTTON_CONNECT;
            layoutId = R.layout.apaction_dialog_live;
        }

        /*
         * Setup the buttons
         */
        if ((buttons & BUTTON_CONNECT) != 0) {
            setButton(BUTTON_POSITIVE, context.getString(R.string.connect), this);
        }

        if ((buttons & BUTTON_DISCONNECT) != 0) {
            setButton(BUTTON_POSITIVE, context.getString(R.string.disconnect), this);
        }

        if ((buttons & BUTTON_FORGET) != 0) {
            setButton(BUTTON_NEUTRAL, context.getString(R.string.forget), this);
        }

        // Cancel is always added, whatever the mask holds.
        mButtons = buttons;
        setButton(BUTTON_NEGATIVE, context.getString(R.string.cancel), this);

        /*
         * Setup the layout
         */
        LayoutInflater li = getLayoutInflater();
        // Buttons and the view must be set before super.onCreate, because AlertDialog builds its
        // content there. findViewById and getButton are used only after that call.
        View v = li.inflate(layoutId, null);
        setView(v);
        setCancelable(true);

        super.onCreate(savedInstanceState);

        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN |
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // A read-only known network keeps its buttons, but Forget is disabled further down, and
        // Connect too when the item is in auth error.
        final boolean readOnly = mItem.is_known && mItem.knownIsReadOnly;

        if (readOnly) {
            TextView tv = (TextView) findViewById(R.id.apaction_readonly);
            if (tv != null) {
                tv.setVisibility(View.VISIBLE);
                tv.setText(R.string.network_is_read_only_msg_short);
                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showKnownIsReadOnly();
                    }
                });
            }
        }

        /*
         * We are either an auth failed, or the rest
         */
        final TextView tvMessage = (TextView) findViewById(R.id.apaction_message);

        // The auth-error layout has no details. The security fields are prefilled from the item's
        // cached configuration so the user can correct them.
        if (mItem.is_auth_error) {
            tvMessage.setVisibility(View.VISIBLE);
            tvMessage.setText(R.string.auth_error_msg);

            mSecurityController = new SecurityController(v, this);
            mSecurityController.setSecurityType(mItem.security);
            mSecurityController.setCurrentValues(mItem.wfcCache);
        }
        else {
            /*
             * Details
             */
            final TextView tvBss = (TextView) findViewById(R.id.apaction_bss);
            final TextView tvLevelText = (TextView) findViewById(R.id.apaction_level_text);
            final TextView tvChannel = (TextView) findViewById(R.id.apaction_channel);
            final TextView tvFeatures = (TextView) findViewById(R.id.apaction_features);
            final TextView tvVendorLabel = (TextView) findViewById(R.id.apaction_vendor_label);
            final TextView tvVendor = (TextView) findViewById(R.id.apaction_vendor);

            if (live) {
                WifiUtils.setViewVisibility(v, R.id.apaction_ipaddr_value, View.VISIBLE);
                WifiUtils.setViewVisibility(v, R.id.apaction_ipaddr_label, View.VISIBLE);

                TextView tv = (TextView) v.findViewById(R.id.apaction_ipaddr_value);
                if (tv != null) {
                    tv.setText(WifiUtils.formatIpAddress(apState.addr));
                }

                WifiUtils.setViewVisibility(v, R.id.apaction_speed_label, View.VISIBLE);
                tv = (TextView) findViewById(R.id.apaction_speed_value);
                if (tv != null) {
                    tv.setVisibility(View.VISIBLE);
                    // connInfo cannot be null here, since live is true only when connInfo was
                    // obtained.
                    tv.setText(WifiUtils.formatLinkSpeed(connInfo.getLinkSpeed()));
                }
            }
            else {
                WifiUtils.setViewVisibility(v, R.id.apaction_ipaddr_value, View.GONE);
                WifiUtils.setViewVisibility(v, R.id.apaction_ipaddr_label, View.GONE);
                WifiUtils.setViewVisibility(v, R.id.apaction_speed_label, View.GONE);
                WifiUtils.setViewVisibility(v, R.id.apaction_speed_value, View.GONE);
            }

            if (mItem.is_live) {
                String vendorName = null;

                if (tvBss != null) {
                    tvBss.setText(mItem.bss);
                    // Italic marks that the live connection is on a different BSSID than this list
                    // item.
                    if (live && mItem.bss != null && !mItem.bss.equals(apState.bss)) {
                        tvBss.setTypeface(null, Typeface.ITALIC);
                    }
                }
                if (tvLevelText != null) {
                    bindSignalLevel(tvLevelText);
                }

                if (tvChannel != null) {
                    StringBuilder sb = new StringBuilder(mItem.channelToText());
                    // A width of -1 or 20 MHz adds nothing. Other widths append " / " and the
                    // label, but only when channelWidthLabel returns one.
                    if (mItem.width != -1 && mItem.width != ScanResult.CHANNEL_WIDTH_20MHZ) {
                        String widthLabel = WifiUtils.channelWidthLabel(mItem.width);
                        if (widthLabel != null) {
                            sb.append(" / ");
                            sb.append(widthLabel);
                        }
                    }
                    tvChannel.setText(sb);
                }
                if (tvFeatures != null) {
                    tvFeatures.setText(mItem.getCapsString(context));
                }

                // Vendor lookup runs only when enabled and a BSSID is known. The vendor label and
                // value are both shown only when a name is found.
                if (mSettings.vendorMode != 0 && mItem.bss != null) {
                    vendorName = VendorLookup.get(context).lookup(mItem.bss);
                }

                if (vendorName != null) {
                    if (tvVendorLabel != null) {
                        tvVendorLabel.setVisibility(View.VISIBLE);
                    }
                    if (tvVendor != null) {
                        tvVendor.setVisibility(View.VISIBLE);
                        tvVendor.setText(vendorName);
                    }
                }
                else {
                    if (tvVendorLabel != null) {
                        tvVendorLabel.setVisibility(View.GONE);
                    }
                    if (tvVendor != null) {
                        tvVendor.setVisibility(View.GONE);
                    }
                }
            }
            else {
                // A network that is not in range has no BSSID, level or channel to show.
                if (tvBss != null) {
                    tvBss.setText("?");
                }
                if (tvLevelText != null) {
                    tvLevelText.setText("?");
                }
                if (tvChannel != null) {
                    tvChannel.setText("?");
                }
                if (tvFeatures != null) {
                    tvFeatures.setText(mItem.getCapsString(context));
                }

                if (tvVendorLabel != null) {
                    tvVendorLabel.setVisibility(View.GONE);
                }
                if (tvVendor != null) {
                    tvVendor.setVisibility(View.GONE);
                }

                if (tvMessage != null) {
                    // The not-live hint appears only for a visible, non-hidden network that still
                    // offers Connect.
                    if (!mItem.is_hidden) {
                        if ((buttons & BUTTON_CONNECT) != 0) {
                            tvMessage.setVisibility(View.VISIBLE);
                            tvMessage.setText(R.string.network_not_live_msg);
                        }
                    }
                }
            }

            // A known network keeps its saved security, so the fields are hidden. An unknown one
            // needs security and advanced settings, both of which report validity back to this
            // dialog.
            if (mItem.is_known) {
                SecurityController.hideUI(v);
            }
            else {
                mSecurityController = new SecurityController(v, this);
                mSecurityController.setSecurityType(mItem.security);
                mAdvancedSettingsController = new AdvancedSettingsController(v, this);
            }

            mCheckForgetWhenCycled = (CheckBox) findViewById(R.id.apaction_forget_when_cycled);
            if (mCheckForgetWhenCycled != null) {
                // Offered only for a new, writable network that can be connected. The box starts
                // checked if the store already holds this SSID and security pair.
                if ((buttons & BUTTON_CONNECT) != 0 && !mItem.knownIsReadOnly && !mItem.is_known) {
                    mCheckForgetWhenCycled.setVisibility(View.VISIBLE);

                    mForgetStore = NetworkKeys.getInstance(context);
                    mCheckForgetWhenCycled.setChecked(mForgetStore.contains(
                            mItem.ssid, mItem.security));
                }
                else {
                    mCheckForgetWhenCycled.setVisibility(View.GONE);
                }
            }

            mCheckConnectToBSS = (CheckBox) findViewById(R.id.apaction_connect_to_bssid);
            if (mCheckConnectToBSS != null) {
                boolean show_it = false;
                // Pinning a BSSID is offered only when several live access points match this item,
                // and the setting does not hide the option.
                if ((buttons & BUTTON_CONNECT) != 0 && !mItem.knownIsReadOnly) {
                    if (mItem.matchesMultipleLive && !mSettings.hideConnectToBssid) {
                        show_it = true;
                    }
                }
                if (show_it) {
                    mCheckConnectToBSS.setText(context.getString(
                            R.string.connect_to_bssid, mItem.ssid));
                    mCheckConnectToBSS.setVisibility(View.VISIBLE);
                }
                else {
                    mCheckConnectToBSS.setVisibility(View.GONE);
                }
            }
        }

        // Setting a View listener on the Button replaces the one the dialog installed from
        // setButton. As a result, clicks reach onClick(View) and the dialog stays open. validate
        // is called here because any validation callback that came before this point found
        // mButtonConnect null and did nothing.
        if ((buttons & BUTTON_CONNECT) != 0) {
            mButtonConnect = getButton(BUTTON_POSITIVE);
            mButtonConnect.setOnClickListener(this);
            validate();
        }

        if ((buttons & BUTTON_DISCONNECT) != 0) {
            mButtonDisconnect = getButton(BUTTON_POSITIVE);
            mButtonDisconnect.setOnClickListener(this);
        }

        if ((buttons & BUTTON_FORGET) != 0) {
            mButtonForget = getButton(BUTTON_NEUTRAL);
            mButtonForget.setOnClickListener(this);
        }

        // A read-only network can still be connected unless it is in auth error. Its security
        // fields are disabled in every case.
        if (readOnly) {
            if (mButtonForget != null) {
                mButtonForget.setEnabled(false);
            }
            if (mItem.is_auth_error && mButtonConnect != null) {
                mButtonConnect.setEnabled(false);
            }
            SecurityController.disableUI(v);
        }
    }

    /**
     * Does nothing until the Connect button exists. Connect is enabled only when every controller
     * present reports valid. With no controllers, it stays enabled.
     */
    private void validate() {
        if (mButtonConnect != null) {
            boolean connect_ok = true;

            if (mSecurityController != null) {
                connect_ok = mSecurityController.isValid();
            }
            if (connect_ok && mAdvancedSettingsController != null) {
                connect_ok = mAdvancedSettingsController.isValid();
            }

            mButtonConnect.setEnabled(connect_ok);
        }
    }

    @Override
    public void onValidationChanged(ValidationSender sender) {
        validate();
    }
}
