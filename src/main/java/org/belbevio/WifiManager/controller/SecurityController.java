package org.belbevio.WifiManager.controller;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import org.belbevio.WifiManager.R;
import org.belbevio.WifiManager.WifiUtils;

/**
 * This class collects and manages the network dialog's security fields. Security codes are
 * 0 open, 1 WEP, 2 WPA/WPA2-PSK, 3 EAP (802.1X, with PEAP identity and password).
 */
public class SecurityController implements
        TextWatcher,
        ValidationSender {

    /** Every security view, hidden for known networks */
    private static final int[] ALL_IDS = new int[] {
        R.id.security_password_group,
        R.id.security_identity_group
    };

    /** The editable fields, disabled for read-only networks */
    private static final int[] EDIT_IDS = new int[] {
        R.id.security_password,
        R.id.security_identity
    };

    private View mRoot;
    private OnValidationListener mListener;
    private int mSecurityType;

    private EditText mEdPassword;
    private EditText mEdIdentity;

    public SecurityController(View root, OnValidationListener listener) {
        mRoot = root;
        mListener = listener;

        mEdPassword = (EditText) root.findViewById(R.id.security_password);
        mEdIdentity = (EditText) root.findViewById(R.id.security_identity);

        mEdPassword.addTextChangedListener(this);
        mEdIdentity.addTextChangedListener(this);
    }

    public static void hideUI(View root) {
        WifiUtils.setViewsShown(root, ALL_IDS, false);
    }

    public static void disableUI(View root) {
        WifiUtils.setViewsEnabled(root, EDIT_IDS, false);
    }

    /**
     * Shows the password for WEP, PSK and EAP, and the identity for EAP only.
     */
    public void setSecurityType(int securityType) {
        mSecurityType = securityType;

        WifiUtils.setViewVisibility(mRoot, R.id.security_password_group, securityType != 0 ? View.VISIBLE : View.GONE);
        WifiUtils.setViewVisibility(mRoot, R.id.security_identity_group, securityType == 3 ? View.VISIBLE : View.GONE);

        mListener.onValidationChanged(this);
    }

    public int getSecurityType() {
        return mSecurityType;
    }

    /**
     * Fills the fields from a stored configuration. A key the system hides ("*") is left out.
     */
    public void setCurrentValues(WifiConfiguration config) {
        if (config == null) {
            return;
        }

        String key = null;

        if (mSecurityType == 1 && config.wepKeys != null) {
            key = config.wepKeys[config.wepTxKeyIndex];
        } else if (mSecurityType == 2) {
            key = config.preSharedKey;
        } else if (mSecurityType == 3 && config.enterpriseConfig != null) {
            mEdIdentity.setText(config.enterpriseConfig.getIdentity());
            key = config.enterpriseConfig.getPassword();
        }

        if (key != null && !key.equals("*")) {
            mEdPassword.setText(WifiUtils.stripQuotes(key));
        }
    }

    private static boolean isHex(String text, int... lengths) {
        for (int length : lengths) {
            if (text.length() == length && text.matches("[0-9A-Fa-f]*")) {
                return true;
            }
        }
        return false;
    }

    /**
     * WEP needs a key, PSK a passphrase of 8 to 63 characters or 64 hex digits, EAP an identity
     * and a password.
     */
    @Override
    public boolean isValid() {
        String password = mEdPassword.getText().toString();

        switch (mSecurityType) {
        case 1:
            return password.length() != 0;
        case 2:
            return (password.length() >= 8 && password.length() <= 63) || isHex(password, 64);
        case 3:
            return mEdIdentity.length() != 0 && password.length() != 0;
        default:
            return true;
        }
    }

    /**
     * Writes the security type and its credentials into the configuration. Returns false, and
     * leaves the configuration alone, while the input is not valid.
     */
    public boolean setNetworkSecurity(WifiConfiguration config) {
        if (!isValid()) {
            return false;
        }

        String password = mEdPassword.getText().toString();

        config.allowedKeyManagement.clear();

        switch (mSecurityType) {
        case 0:
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            break;

        case 1:
            // A key of 10, 26 or 32 hex digits is used as is, any other is ASCII and quoted.
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
            config.wepKeys[0] = isHex(password, 10, 26, 32) ? password : WifiUtils.quote(password);
            config.wepTxKeyIndex = 0;
            break;

        case 2:
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            config.preSharedKey = isHex(password, 64) ? password : WifiUtils.quote(password);
            break;

        case 3:
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);
            config.enterpriseConfig.setEapMethod(WifiEnterpriseConfig.Eap.PEAP);
            config.enterpriseConfig.setIdentity(mEdIdentity.getText().toString());
            config.enterpriseConfig.setPassword(password);
            break;
        }

        return true;
    }

    @Override
    public void afterTextChanged(Editable s) {
        mListener.onValidationChanged(this);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
