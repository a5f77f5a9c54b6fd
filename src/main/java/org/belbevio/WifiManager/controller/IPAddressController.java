/*
 * Manages the static IP fields of the network dialog: address, netmask, gateway and two DNS
 * servers. Every edit notifies the listener, which can then call isValid or validate. validate
 * parses each field as a dotted four-part address and returns a filled IPAddress only when every
 * required field passes. Netmask suggestions come from a fixed list. Gateway and DNS suggestions
 * are derived from the current address and mask when one of those three fields gains focus, and
 * they are dropped whenever the address or mask text changes, so the next focus builds them again.
 */
package org.belbevio.WifiManager.controller;

import android.content.Context;
import android.content.res.Configuration;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import org.belbevio.WifiManager.IPAddress;
import org.belbevio.WifiManager.R;
import org.belbevio.WifiManager.IPAddressKeyListener;

public class IPAddressController implements
        TextWatcher,
        View.OnFocusChangeListener,
        ValidationSender {

    /**
     * Fixed entries for the netmask field's dropdown.
     */
    private static final String[] COMMON_NET_MASKS = new String[] {
        "255.255.255.0",
        "255.255.0.0",
        "255.0.0.0"
    };

    /**
     * A distinct String instance, so validate can test for it with ==. Text a user types that
     * happens to match it is a different object and is simply rejected by parsing.
     */
    private static final String NOT_VALID = new String("- not valid -");

    private Context mContext;
    private OnValidationListener mListener;

    private EditText mEdAddress;
    private AutoCompleteTextView mEdNetMask;
    private AutoCompleteTextView mEdGateway;
    private AutoCompleteTextView mEdDns1;
    private AutoCompleteTextView mEdDns2;

    private ArrayAdapter<String> mGatewayDnsAdapter;

    /**
     * This is the IP address controller
     */
    public IPAddressController(View root, OnValidationListener listener, IPAddress ip) {
        mContext = root.getContext();
        mListener = listener;

        /* Restrict input to address characters in portrait mode or when a hard keyboard is exposed */

        Configuration config = mContext.getResources().getConfiguration();

        // The address key listener is applied in portrait, or when a hardware keyboard is exposed;
        // in landscape without one, the fields keep their default input handling.
        boolean useKeyListener = true;

        if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            useKeyListener = true;
        } else if (config.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
            useKeyListener = true;
        } else {
            useKeyListener = false;
        }

        mEdAddress = (EditText) root.findViewById(R.id.advanced_network_address);
        mEdNetMask = (AutoCompleteTextView) root.findViewById(R.id.advanced_network_netmask);

        ArrayAdapter<String> netMaskAdapter = new ArrayAdapter<String>(mContext, R.layout.netmask_adapter_view, COMMON_NET_MASKS);
        mEdNetMask.setAdapter(netMaskAdapter);

        mEdGateway = (AutoCompleteTextView) root.findViewById(R.id.advanced_network_gateway);
        mEdDns1 = (AutoCompleteTextView) root.findViewById(R.id.advanced_network_dns_1);
        mEdDns2 = (AutoCompleteTextView) root.findViewById(R.id.advanced_network_dns_2);

        if (useKeyListener) {
            IPAddressKeyListener keyListener = IPAddressKeyListener.getInstance();

            mEdAddress.setKeyListener(keyListener);
            mEdNetMask.setKeyListener(keyListener);
            mEdGateway.setKeyListener(keyListener);
            mEdDns1.setKeyListener(keyListener);
            mEdDns2.setKeyListener(keyListener);
        }

        mEdGateway.setOnFocusChangeListener(this);
        mEdDns1.setOnFocusChangeListener(this);
        mEdDns2.setOnFocusChangeListener(this);

        // IPAddress.DYNAMIC is treated like null and leaves the fields empty. The fields are
        // filled before the text listeners are attached below, so prefilling neither notifies the
        // listener nor clears suggestions.
        if (ip != null && ip != IPAddress.DYNAMIC) {
            mEdAddress.setText(ip.address);
            mEdNetMask.setText(ip.netmask);
            mEdGateway.setText(ip.gateway);
            mEdDns1.setText(ip.dns1);
            mEdDns2.setText(ip.dns2);
        }

        /*
         * Listen as well...
         */

        mEdAddress.addTextChangedListener(this);
        mEdNetMask.addTextChangedListener(this);
        mEdGateway.addTextChangedListener(this);
        mEdDns1.addTextChangedListener(this);
        mEdDns2.addTextChangedListener(this);
    }

    /**
     * Reads exactly four entries; only non-null results of parseAddress are passed in.
     */
    private String formatAddr(int[] addr) {
        return String.format("%d.%d.%d.%d", addr[0], addr[1], addr[2], addr[3]);
    }

    private int[] parseAddress(String text) {
        if (text.length() == 0) {
            return null;
        }

        int[] rv = new int[4];
        int x = 0;
        int value;
        boolean badAddr = false;

        TextUtils.StringSplitter splitter = new TextUtils.SimpleStringSplitter('.');
        splitter.setString(text);

        try {
            for (String part : splitter) {
                value = Integer.parseInt(part);
                // x is checked before the write, so a fifth part can never index past rv.
                if (x >= 4 || value < 0 || value > 255) {
                    badAddr = true;
                    break;
                }

                rv[x++] = value;
            }
        }
        catch (NumberFormatException ex) {
            badAddr = true;
        }

        if (badAddr || x != 4) {
            rv = null;
        }

        return rv;
    }

    /**
     * Validate an address control. Returns one of
     * <code>null</code> -- address is empty and not required
     * <code>NOT_VALID</code> -- address is missing or contains garbage
     * other -- address is valid, returns parsed text
     */
    private String validateAddress(EditText control, boolean required) {
        boolean valid = !required;
        String address = null;

        Editable value = control.getText();
        if (value != null && value.length() != 0) {
            // Only non-empty text reaches this point. Whitespace-only text trims to empty and
            // parseAddress rejects it, so it counts as invalid even for an optional field.
            address = value.toString().trim();
            valid = (parseAddress(address) != null);
        }

        if (valid) {
            return address;
        } else {
            return NOT_VALID;
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        mListener.onValidationChanged(this);

        // One watcher is shared by all five fields, so the changed field is found by comparing
        // identity with each field's current Editable. Only the address and mask feed the
        // suggestions.
        if (s == mEdAddress.getText() || s == mEdNetMask.getText()) {
            mGatewayDnsAdapter = null;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public boolean isValid() {
        // Runs the full parse of every field on each call.
        return (validate() != null);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Suggestions are built at most once per address/mask pair. If either fails to parse, the
        // adapter stays null and the next focus tries again.
        if (hasFocus && mGatewayDnsAdapter == null && (v == mEdGateway || v == mEdDns1 || v == mEdDns2)) {
            String addressText = mEdAddress.getText().toString().trim();
            String maskText = mEdNetMask.getText().toString().trim();

            int[] address = parseAddress(addressText);
            int[] mask = parseAddress(maskText);
            if (address == null || mask == null) {
                return;
            }

            String[] choices = new String[2];
            int sel = 0;

            choices[sel++] = formatAddr(new int[] {
                address[0] & mask[0],
                address[1] & mask[1],
                address[2] & mask[2],
                (address[3] & mask[3]) | 0x01,
            });

            // The second suggestion is the broadcast address with its lowest bit cleared; & 0xFF
            // keeps each complemented mask to one octet. In the same example, the last octet is 0
            // | 255 = 255, then 255 & 0xFE = 254, giving 192.168.1.254.
            choices[sel++] = formatAddr(new int[] {
                address[0] & mask[0] | ~mask[0] & 0xFF,
                address[1] & mask[1] | ~mask[1] & 0xFF,
                address[2] & mask[2] | ~mask[2] & 0xFF,
                (address[3] & mask[3] | ~mask[3] & 0xFF) & 0xFE,
            });

            // One adapter is shared by all three fields, so they offer the same two choices.
            mGatewayDnsAdapter = new ArrayAdapter<String>(mContext, R.layout.netmask_adapter_view, choices);

            mEdGateway.setAdapter(mGatewayDnsAdapter);
            mEdDns1.setAdapter(mGatewayDnsAdapter);
            mEdDns2.setAdapter(mGatewayDnsAdapter);
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    public IPAddress validate() {
        IPAddress result;
        String address;
        String netmask;
        String gateway;
        String dns1;
        String dns2;

        // Fields are checked in order and the first failure returns null. Address, netmask,
        // gateway and dns1 are required; dns2 may be empty, which leaves result.dns2 null.
        address = validateAddress(mEdAddress, true);
        if (address == NOT_VALID) {
            return null;
        }

        netmask = validateAddress(mEdNetMask, true);
        if (netmask == NOT_VALID) {
            return null;
        }

        gateway = validateAddress(mEdGateway, true);
        if (gateway == NOT_VALID) {
            return null;
        }

        dns1 = validateAddress(mEdDns1, true);
        if (dns1 == NOT_VALID) {
            return null;
        }

        dns2 = validateAddress(mEdDns2, false);
        if (dns2 == NOT_VALID) {
            return null;
        }

        result = new IPAddress();

        result.address = address;
        result.netmask = netmask;
        result.gateway = gateway;
        result.dns1 = dns1;
        result.dns2 = dns2;

        return result;
    }

}
