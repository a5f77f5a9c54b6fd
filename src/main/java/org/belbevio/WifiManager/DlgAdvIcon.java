/*
 * Lets the user pick one network icon from a group of NetIconButton views and reports the choice,
 * or a request to clear it, through DialogListeners.IconListener. onCreate restores mIcon and
 * walks the inflated layout depth-first to collect the buttons in order. It then checks the button
 * whose position equals mIcon. onCheckedChanged keeps a single current button and maps it back to
 * an index. The per-BSSID check box from DlgAdvOptions can move the selection between the
 * SSID-level and BSSID-level icon, and Set and Clear send mIcon or -1.
 */
package org.belbevio.WifiManager;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class DlgAdvIcon extends DlgAdvOptions implements DialogInterface.OnClickListener, NetIconButton.CheckedListener {
	private static final String ICON_KEY = "icon_number";
	private static final String SUPER_KEY = "super";
	
	private List<NetIconButton> mImageButtonList;
	private NetIconButton mImageButtonCurr;
	private DialogListeners.IconListener mListener;
	private int mIcon;

	public DlgAdvIcon(Context context, Handler removeHandler, DialogListeners.IconListener listener, APList.Item item) {
		super(context, item, R.string.advanced_options_icon_title, removeHandler, 203, R.layout.advanced_network_icon_content);
		
		mListener = listener;
		// Starts at the first icon; a negative iconIndex in the stored options means no icon is
		// set, so it stays 0.
		mIcon = 0;
		
		if (mAdvItem != null && mAdvItem.iconIndex >= 0) {
			mIcon = mAdvItem.iconIndex;
		}
	}
	
	private void addButton(NetIconButton button) {
		// The list size before adding equals this button's index, so the button at position mIcon
		// becomes current; if mIcon is past the last button none does, and onCreate falls back to
		// index 0.
		if (mImageButtonList.size() == mIcon) {
			mImageButtonCurr = button;
		}
		
		button.setOnCheckedChangeListener(this);
		mImageButtonList.add(button);
	}
	
	private void enumerateButtons(ViewGroup group) {
		int count = group.getChildCount();
		
		// Nested groups are scanned before later siblings, so button indexes follow layout order.
		for (int i = 0; i < count; i++) {
			View child = group.getChildAt(i);
			
			if (child instanceof ViewGroup) {
				enumerateButtons((ViewGroup) child);
			}
			else if (child instanceof NetIconButton) {
				addButton((NetIconButton) child);
			}
		}
	}
	
	private void selectIcon(int icon) {
		int count = mImageButtonList.size();
		
		// Out-of-range indexes and the already selected one are ignored; mIcon itself changes only
		// in onCheckedChanged.
		if (icon >= 0 && icon < count && mIcon != icon) {
			mImageButtonList.get(icon).setChecked(true);
		}
	}

	@Override
	public void onCheckedChanged(NetIconButton button, boolean checked) {
		// Uncheck events and re-checking the current button are ignored, so the old button's
		// uncheck below causes no further work.
		if (checked && mImageButtonCurr != button) {
			mImageButtonCurr.setChecked(false);
			mImageButtonCurr = button;
			
			int count = mImageButtonList.size();
			
			// The index is found by identity, so checking the third button in layout order gives
			// mIcon 2.
			for (int i = 0; i < count; i++) {
				if (mImageButtonCurr == mImageButtonList.get(i)) {
					mIcon = i;
					break;
				}
			}
		}
	}
	
	@Override
	protected void onClickedClear(boolean clearPerBSSID) {
		// Passing -1 as the icon asks the listener to remove it.
		mListener.OnDlgAdvIcon(this, mItem, -1, clearPerBSSID);
	}

	@Override
	protected boolean shouldHaveClear(AdvancedOptions.ApOptions option) {
		return option != null && option.iconIndex >= 0;
	}

	@Override
	protected boolean shouldSetPerBSSID(AdvancedOptions.ApOptions option) {
		// The box starts checked only when a BSSID-level icon is set and is the one in effect;
		// option is not null-checked because initPerBSSID calls this only with a non-null item.
		return option.bssidIcon >= 0 && option.bssidIcon == option.iconIndex;
	}
	
	@Override
	protected void onClickedPerBSSID(AdvancedOptions.ApOptions option, boolean checked) {
        int currIcon = mIcon;
        int oldScopeIcon;
        int newScopeIcon;

        if (checked) {
            oldScopeIcon = option.ssidIcon;
            newScopeIcon = option.bssidIcon;
        }
        else {
            oldScopeIcon = option.bssidIcon;
            newScopeIcon = option.ssidIcon;
        }

        // The selection follows the scope only if the user has not changed it. With ssidIcon 3,
        // bssidIcon 5 and mIcon 3, checking the box selects 5; with mIcon 4 nothing changes.
        if (newScopeIcon >= 0 && oldScopeIcon == currIcon) {
            selectIcon(newScopeIcon);
        }
        
		if (mButtonClear != null) {
        	// Clear is enabled only when the newly chosen scope has an icon.
        	mButtonClear.setEnabled(newScopeIcon >= 0);
		}
    }

	@Override
	protected void onClickedSet(boolean setPerBSSID) {
		mListener.OnDlgAdvIcon(this, mItem, mIcon, setPerBSSID); 
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		/*
		 * Finish setting up our UI
		 */
		if (savedInstanceState != null) {
			// Must be restored before enumerateButtons, because addButton compares each position
			// against mIcon.
			mIcon = savedInstanceState.getInt(ICON_KEY, mIcon);
		}
		
		/*
		 * Enumerate and select the button
		 */
		mImageButtonList = new ArrayList<NetIconButton>();
		
		LinearLayout group = (LinearLayout) findViewById(R.id.net_icon_group);
		enumerateButtons(group);
		
		if (mImageButtonCurr == null) {
			// The layout must hold at least one NetIconButton, or get(0) throws.
			mImageButtonCurr = mImageButtonList.get(0);
			mIcon = 0;
		}
		mImageButtonCurr.setChecked(true);
		
		/*
		 * Initialize the "Per BSSID"
		 */
		initPerBSSID(savedInstanceState);
	}
	
	@Override
    public Bundle onSaveInstanceState() {
		Bundle state = super.onSaveInstanceState();
        Bundle superState = super.onSaveInstanceState();
        state.putBundle(SUPER_KEY, superState);
        // Saved so that a recreated dialog reopens on the same icon.
        state.putInt(ICON_KEY, mIcon);
		return state;
    }
}
