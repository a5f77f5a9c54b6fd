/*
 * Extends the list view mode with two spinners, one choosing the list kind and one choosing the
 * sort order. initialize sets them from the stored settings and registers this class for selection
 * callbacks. A selection writes the new position into the settings and rebuilds the list only when
 * the value actually changed.
 */
package org.belbevio.WifiManager;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

public class ScanViewModeListInteractive extends ScanViewModeList implements
        AdapterView.OnItemSelectedListener {
    
    private Spinner mSpinnerKind;
    private Spinner mSpinnerSort;

    @Override
    public void initialize(WifiControlActivity activity, View root) {
        super.initialize(activity, root);
        
        final ScanSettings settings = this.mActivity.getSettings();

        this.mSpinnerKind = (Spinner)activity.findViewById(R.id.wifi_list_kind_spinner);
        // The selection is set before the listener is attached, so the spinner starts at the
        // stored setting.
        this.mSpinnerKind.setSelection(settings.listKind);
        this.mSpinnerKind.setOnItemSelectedListener(this);

        this.mSpinnerSort = (Spinner)activity.findViewById(R.id.wifi_list_sort_spinner);
        this.mSpinnerSort.setSelection(settings.listSortOrder);
        this.mSpinnerSort.setOnItemSelectedListener(this);
    }
    
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position,
            long id) {
        final ScanSettings settings = this.mActivity.getSettings();
        
        // The spinner passed in tells which setting changed. The equality check means a callback
        // reporting the already stored position does not trigger a rebuild.
        if (this.mSpinnerKind == parent) {
            if (settings.listKind != position) {
                settings.listKind = position;
                this.redrawNetworkList(true);
            }
        }
        else if (this.mSpinnerSort == parent) {
            if (settings.listSortOrder != position) {
                settings.listSortOrder = position;
                this.redrawNetworkList(true);
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
