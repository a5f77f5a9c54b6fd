/*
 * Shared base for the advanced per-network option dialogs. It looks up the stored
 * AdvancedOptions.ApOptions for the item's SSID and BSS and builds Change, Cancel and an optional
 * Clear button around a subclass layout. It also manages a per-BSSID check box. Subclasses supply
 * the abstract hooks: whether Clear appears, the box's first state, what a toggle does, and what
 * Set and Clear do. A subclass onCreate must call this onCreate before using the buttons, and must
 * call initPerBSSID once its own views are ready.
 */
package org.belbevio.WifiManager;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

abstract public class DlgAdvOptions extends DlgNetwork implements DialogInterface.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private int mLayoutResId;
    protected AdvancedOptions.ApOptions mAdvItem;
    protected CheckBox mCheckPerBSSID;
    protected Button mButtonClear;
    protected Button mButtonOK;
    protected boolean mHaveClear;

    DlgAdvOptions(Context context, APList.Item item, int titleResId, Handler removeHandler, int removeArg, int layoutResId) {
        super(context, item, titleResId, removeHandler, removeArg);
        
        AdvancedOptions options = AdvancedOptions.getInstance(context);
        mAdvItem = options.lookup(item.ssid, item.bss);
        mLayoutResId = layoutResId;
        // This runs inside the base constructor, before subclass field initializers or constructor
        // bodies, so implementations may rely only on their argument.
        mHaveClear = shouldHaveClear(mAdvItem);
    }
    
    protected abstract boolean shouldHaveClear(AdvancedOptions.ApOptions advItem);
    protected abstract void onClickedClear(boolean perBSSID);
    protected abstract boolean shouldSetPerBSSID(AdvancedOptions.ApOptions advItem);
    protected abstract void onClickedPerBSSID(AdvancedOptions.ApOptions advItem, boolean checked);
    protected abstract void onClickedSet(boolean perBSSID);
    
    protected void initPerBSSID(Bundle savedInstanceState) {
        /*
         * and also the per-BSSID state
         */
        if (savedInstanceState == null && mAdvItem != null) {
            boolean perBSSID = shouldSetPerBSSID(mAdvItem);
            // Only on first creation with stored options. When the box has a listener, a change of
            // state here runs onClickedPerBSSID, so the subclass views must already exist.
            mCheckPerBSSID.setChecked(perBSSID);
        }
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only the per-BSSID box is handled, and only when stored options exist for the item.
        if (mCheckPerBSSID == buttonView && mAdvItem != null) {
            onClickedPerBSSID(mAdvItem, isChecked);
        }
    }
    
    @Override
	public final void onClick(DialogInterface dlg, int which) {
        // A hidden box, which is the case for an item without BSS, never counts as checked.
        boolean setPerBSSID = mCheckPerBSSID.getVisibility() == View.VISIBLE && mCheckPerBSSID.isChecked();
    	
		if (which == DialogInterface.BUTTON_NEUTRAL) {
			onClickedClear(setPerBSSID);
		}
		else if (which == DialogInterface.BUTTON_POSITIVE) {
			onClickedSet(setPerBSSID);
		}
		else {
			// Negative and any other button cancel the dialog.
			cancel();
		}
	}
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setCancelable(true);
		
		Context context = getContext();
		
    	setButton(BUTTON_POSITIVE, context.getString(R.string.button_change), this);
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), this);
        // Clear is added only if the subclass asked for it when the constructor ran.
        if (mHaveClear) {
        	setButton(BUTTON_NEUTRAL, context.getString(R.string.button_clear), this);
        }
        
        /*
         * We'll need this in order to find the check box later
         */
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(mLayoutResId, null);
        setView(layout);
        
        /*
         * Set up the check box
         */
        mCheckPerBSSID = (CheckBox) layout.findViewById(R.id.advanced_options_per_bssid);
        // A per-BSSID choice exists only for items with a BSS; otherwise the box is hidden and has
        // no listener.
        if (mItem.bss != null) {
        	mCheckPerBSSID.setVisibility(View.VISIBLE);
        	mCheckPerBSSID.setOnCheckedChangeListener(this);
        	
            mCheckPerBSSID.setText(context.getString(R.string.advanced_options_per_bssid, mItem.ssid));
        }
        else {
        	mCheckPerBSSID.setVisibility(View.GONE);
        }

		// Buttons and view must be set before AlertDialog builds its content here, and getButton
		// returns them only after this call.
		super.onCreate(savedInstanceState);
		
        /*
         * Remember a few stuff
         */
        mButtonOK = getButton(BUTTON_POSITIVE);
        
        if (mHaveClear) {
        	// Stays null when there is no Clear button, so subclasses must check it before use.
        	mButtonClear = getButton(BUTTON_NEUTRAL);
        }
	}
	
}
