/*
 * Builds the advanced part of a network dialog from two checkboxes that show or hide a static IP
 * section and a proxy section, each backed by its own sub-controller. Both sub-controllers report
 * validity changes to this object, which passes them on to the parent listener. Toggling a
 * checkbox also sends a report, because an unchecked section always counts as valid. The getters
 * return parsed settings only for checked sections, and a section that becomes visible is brought
 * into view by scrolling to the bottom.
 */
package org.belbevio.WifiManager.controller;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ScrollView;

import org.belbevio.WifiManager.IPAddress;
import org.belbevio.WifiManager.ProxyConfig;
import org.belbevio.WifiManager.R;

/**
 * This class collects and manages the network dialog's "advanced" sub-controls
 */
public class AdvancedSettingsController implements
        CompoundButton.OnCheckedChangeListener,
        OnValidationListener,
        ValidationSender {

    /* Parent */

    private OnValidationListener mValidationListener;
    private ScrollView mScrollView;
    private Runnable mScrollToBottomRunnable;

    /* IP address, static or dynamic */

    private CheckBox mAssignStatic;
    private ViewGroup mAssignStaticGroup;
    private IPAddressController mAddressController;

    /* Proxy or none */

    private CheckBox mAssignProxy;
    private ViewGroup mAssignProxyGroup;
    private ProxyConfigController mProxyConfigController;

    public AdvancedSettingsController(View root, OnValidationListener validationListener) {
        mValidationListener = validationListener;
        mScrollView = (ScrollView) root.findViewById(R.id.dlg_scroll_root);

        mScrollToBottomRunnable = new Runnable() {
            @Override
            public void run() {
                // Short.MAX_VALUE is used as a vertical offset beyond any realistic content
                // height, so the view scrolls as far down as it can.
                mScrollView.smoothScrollTo(0, Short.MAX_VALUE);
            }
        };

        mAssignStatic = (CheckBox) root.findViewById(R.id.apaction_ip_static);
        mAssignStatic.setOnCheckedChangeListener(this);
        mAssignStatic.setVisibility(View.VISIBLE);
        mAssignStaticGroup = (ViewGroup) root.findViewById(R.id.apaction_ip_static_group);

        // Both sub-controllers get this object as their listener and a null initial value, so
        // their fields are not prefilled from a stored configuration.
        mAddressController = new IPAddressController(root, this, null);

        mAssignProxy = (CheckBox) root.findViewById(R.id.apaction_proxy);
        mAssignProxy.setOnCheckedChangeListener(this);
        mAssignProxy.setVisibility(View.VISIBLE);
        mAssignProxyGroup = (ViewGroup) root.findViewById(R.id.apaction_proxy_group);

        mProxyConfigController = new ProxyConfigController(root, this, null);
    }

    /**
     * Null comes back both when static assignment is unchecked and when its fields fail
     * validation, so null alone does not tell the two cases apart; isValid does.
     */
    public IPAddress getIPAddress() {
        if (mAssignStatic.isChecked()) {
            return mAddressController.validate();
        } else {
            return null;
        }
    }

    public ProxyConfig getProxyConfig() {
        if (mAssignProxy != null) {
            if (mAssignProxy.isChecked()) {
                return mProxyConfigController.validate();
            }
        }

        return null;
    }

    @Override
    public boolean isValid() {
        // An unchecked section is never validated, so leftover bad text in a hidden group does not
        // make the dialog invalid.
        if (mAssignStatic.isChecked()) {
            if (!mAddressController.isValid()) {
                return false;
            }
        }

        if (mAssignProxy != null) {
            if (mAssignProxy.isChecked()) {
                if (!mProxyConfigController.isValid()) {
                    return false;
                }
            }
        }

        return true;
    }

    @Override
    public void onCheckedChanged(CompoundButton v, boolean isChecked) {
        if (mAssignStatic == v) {
            mAssignStaticGroup.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        } else if (mAssignProxy == v) {
            mAssignProxyGroup.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        }

        if (isChecked && mScrollView != null) {
            // The scroll is posted rather than run directly so that it happens on a later pass of
            // the UI thread, after the group made visible above has been laid out.
            mScrollView.post(mScrollToBottomRunnable);
        }

        // Toggling changes which sections count toward validity, so the parent is notified even
        // though no text changed.
        mValidationListener.onValidationChanged(this);
    }

    @Override
    public void onValidationChanged(ValidationSender sender) {
        // Forwards the child's own sender rather than this object.
        mValidationListener.onValidationChanged(sender);
    }

}
