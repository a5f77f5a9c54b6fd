/*
 * Spinner that shows widget style names and keeps a parallel int array of style values, so each
 * position maps to a stored style number. setStyleMode builds both lists and must run before the
 * getters, which index mValueList without a null check. Positions outside the list yield -1.
 */
package org.belbevio.WifiManager;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.Arrays;

public class StyleSpinner extends Spinner {
	
	/**
	 * Upper bound for the temporary arrays. At most six entries are ever added: two legacy, two
	 * holo, and either two material or one promo.
	 */
	private static final int MAX_ENTRIES = 20;
	
	private int[] mValueList;

	public StyleSpinner(Context context) {
		this(context, null);
	}

	public StyleSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	private int getSelectedValue(int defValue) {
		int selectedPos = super.getSelectedItemPosition();
    	if (selectedPos < 0 || selectedPos >= mValueList.length) {
    		return defValue;
    	}
    	
    	return mValueList[selectedPos];
	}
    
    public int getSelectedValue() {
    	return getSelectedValue(-1);
    }

    public int getValueAt(int pos) {
    	if (pos < 0 || pos >= mValueList.length) {
    		return -1;
    	}
    	return mValueList[pos];
    }

    public boolean isPurchasePromoItem(int pos) {
    	// The promo entry is recognized only as the last position with a value above 100. When
    	// material styles are shown, the last value is 5, so no position qualifies.
    	return pos == mValueList.length-1 && mValueList[pos] > 100;
    }

    /**
     * Entry order: legacy 0, then legacy blue 3 (only with legacy), holo dark 1, holo light 2,
     * then material dark 4 and light 5, or the promo 1000 in their place. Example: legacy and blue
     * on, material off gives values [0, 3, 1, 2, 1000].
     */
    public void setStyleMode(boolean includeLegacyStyles,
							 boolean showMaterialStyles,
							 boolean showBlueStyles) {
		String[] labelList = new String[MAX_ENTRIES];
		int[] valueList = new int[MAX_ENTRIES];
		int numEntries = 0;
		Context context = getContext();
		Resources res = getResources();
		
		if (includeLegacyStyles) {
			labelList[numEntries] = res.getString(R.string.style_legacy);
			valueList[numEntries] = 0;
			numEntries++;
			if (showBlueStyles) {
				labelList[numEntries] = res.getString(R.string.style_legacy_blue);
				valueList[numEntries] = 3;
				numEntries++;
			}
		}
		
		labelList[numEntries] = res.getString(R.string.style_holo_dark);
		valueList[numEntries] = 1;
		numEntries++;

		labelList[numEntries] = res.getString(R.string.style_holo_light);
		valueList[numEntries] = 2;
		numEntries++;

		if (showMaterialStyles) {
			labelList[numEntries] = res.getString(R.string.style_material_dark);
			valueList[numEntries] = 4;
			numEntries++;

			labelList[numEntries] = res.getString(R.string.style_material_light);
			valueList[numEntries] = 5;
			numEntries++;
		} else {
			// Promo entry that leads to the purchase screen
			labelList[numEntries] = res.getString(R.string.style_enable_more);
			valueList[numEntries] = 1000;
			numEntries++;
		}
		
		// Trims both arrays to numEntries so adapter positions and mValueList indexes line up.
		labelList = Arrays.copyOf(labelList, numEntries);
		valueList = Arrays.copyOf(valueList, numEntries);
		
		ArrayAdapter<String> adapter = new ArrayAdapter<>(context,
				android.R.layout.simple_spinner_item, labelList);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		setAdapter(adapter);
		
		mValueList = valueList;
	}
}
