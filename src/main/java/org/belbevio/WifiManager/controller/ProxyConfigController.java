package org.belbevio.WifiManager.controller;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import org.belbevio.WifiManager.ProxyConfig;
import org.belbevio.WifiManager.R;

/**
 * This class collects and manages the network dialog's proxy server configuration
 */
public class ProxyConfigController implements
            TextWatcher,
            ValidationSender {

    private OnValidationListener mListener;

    private EditText mEdServer;
    private EditText mEdPort;
    private EditText mEdExclude;

    public ProxyConfigController(View root, OnValidationListener listener, ProxyConfig config) {
        mListener = listener;

        mEdServer = (EditText) root.findViewById(R.id.advanced_proxy_server);
        mEdPort = (EditText) root.findViewById(R.id.advanced_proxy_port);
        mEdExclude = (EditText) root.findViewById(R.id.advanced_proxy_exclude);

        // NONE is checked by identity and leaves the fields empty. The text listeners are attached
        // after this, so filling the fields fires no validation callback.
        if (config != null && config != ProxyConfig.NONE) {
            mEdServer.setText(config.host);
            // Written as decimal text, so validate parses it back to the same number.
            mEdPort.setText(String.valueOf(config.port));
            mEdExclude.setText(config.exclude);
        }

        /*
         * Listen as well...
         */

        mEdServer.addTextChangedListener(this);
        mEdPort.addTextChangedListener(this);
        mEdExclude.addTextChangedListener(this);
    }

    /**
     * Returns the trimmed text of a control, or null if it is empty
     */
    private String getEditText(EditText control) {
        String text;

        Editable e = control.getText();
        // Text that is blank after trimming is also treated as missing.
        if (e == null || e.length() == 0) {
            text = null;
        } else {
            text = e.toString().trim();
            if (text.length() == 0) {
                text = null;
            }
        }

        return text;
    }

    @Override
    public void afterTextChanged(Editable s) {
        mListener.onValidationChanged(this);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public boolean isValid() {
        // This builds a complete config and discards it; only its non-null result matters here.
        return (validate() != null);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    public ProxyConfig validate() {
        ProxyConfig config;
        String text;

        config = new ProxyConfig();
        config.host = getEditText(mEdServer);
        // The server is required; without it there is no config.
        if (config.host == null) {
            return null;
        }

        /* A missing or unparsable port leaves it at zero, which is rejected */

        text = getEditText(mEdPort);
        if (text != null) {
            try {
                // A port outside 1 to 65535, or zero from a missing or unparsable entry, is
                // rejected below.
                config.port = Integer.parseInt(text);
            }
            catch (NumberFormatException ex) {
            }
        }

        if (config.port <= 0 || config.port > 65535) {
            return null;
        }

        /* Exclude may be omitted */

        config.exclude = getEditText(mEdExclude);

        return config;
    }

}
