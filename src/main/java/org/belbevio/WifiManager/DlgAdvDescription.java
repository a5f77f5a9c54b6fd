/*
 * Dialog for editing the display name of an access point item, built on DlgAdvOptions, which
 * provides mButtonOK, mButtonClear and the hooks overridden here. OK is enabled only while the
 * trimmed text is non-empty, and the text watcher keeps that up to date. Set sends the trimmed
 * text and Clear sends null to the listener, each with the per-BSSID flag. Switching the per-BSSID
 * mode swaps in the stored description for that mode.
 */
package org.belbevio.WifiManager;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;

public class DlgAdvDescription extends DlgAdvOptions implements DialogInterface.OnClickListener, TextWatcher {
	private DialogListeners.AdvDescriptionListener mListener;
	private String mDescription;
	private EditText mEditText;
	
	public DlgAdvDescription(Context context, Handler handler, DialogListeners.AdvDescriptionListener listener, APList.Item item) {
		super(context, item, R.string.advanced_options_description_title, handler, 303, R.layout.advanced_network_description_content);
		mListener = listener;
		
		// Stays null when the item has no options or an empty name, which leaves the text field
		// blank.
		if (mAdvItem != null && !TextUtils.isEmpty(mAdvItem.displayName)) {
			mDescription = mAdvItem.displayName;
		}
	}

	@Override
	protected boolean shouldHaveClear(AdvancedOptions.ApOptions advItem) {
		return advItem != null && WifiUtils.trimToNull(advItem.displayName) != null; 
	}
	
	@Override
	protected boolean shouldSetPerBSSID(AdvancedOptions.ApOptions advItem) {
		// Per-BSSID mode is inferred when the stored name equals the BSSID description. Unlike
		// shouldHaveClear, a null advItem is not allowed here.
		return advItem.bssidDescription != null && advItem.bssidDescription.equals(advItem.displayName);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mEditText = (EditText) findViewById(R.id.advanced_network_description);

		// Only a fresh show writes the stored name into the field; on restore, the field is not
		// overwritten.
		if (savedInstanceState == null) {
			mEditText.setText(mDescription);
		}

		mEditText.addTextChangedListener(this);
		// Sets the initial state from the stored name, because the watcher only reacts to edits
		// made after it was added.
		mButtonOK.setEnabled(WifiUtils.trimToNull(mDescription) != null);

		initPerBSSID(savedInstanceState);
	}

	@Override
	protected void onClickedSet(boolean isPerBSSID) {
		String description = WifiUtils.trimToNull(mEditText.getText());
		mListener.OnDlgAdvDescription(this, mItem, description, isPerBSSID);
	}
	
	@Override
	protected void onClickedClear(boolean isPerBSSID) {
		mListener.OnDlgAdvDescription(this, mItem, null, isPerBSSID);
	}

	@Override
	protected void onClickedPerBSSID(AdvancedOptions.ApOptions advItem, boolean isPerBSSID) {
		String currentName = WifiUtils.trimToNull(mEditText.getText());
		String oldName;
		String newName;
		
		// Example: with an SSID name of "Home" and a BSSID name of "Upstairs", switching to
		// per-BSSID while the field still reads "Home" changes it to "Upstairs"; if the field
		// reads "Kitchen", it is left alone.
		if (isPerBSSID) {
			oldName = advItem.ssidDescription;
			newName = advItem.bssidDescription;
		} else {
			oldName = advItem.bssidDescription;
			newName = advItem.ssidDescription;
		}
		
		// Only replace the text if the user hasn't changed it from the old default
		if (newName != null && WifiUtils.equalsNullable(oldName, currentName)) {
			mEditText.setText(newName);
		}
		
		if (mButtonClear != null) {
			// Clear is enabled only when the mode being switched to has a non-empty stored name.
			mButtonClear.setEnabled(WifiUtils.trimToNull(newName) != null);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		// Nothing
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Nothing
	}

	@Override
	public void afterTextChanged(Editable s) {
		// A name that is empty after trimming disables OK.
		String name = WifiUtils.trimToNull(s); 
		mButtonOK.setEnabled(name != null);
	}
}
