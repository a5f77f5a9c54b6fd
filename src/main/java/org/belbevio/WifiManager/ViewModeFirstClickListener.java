package org.belbevio.WifiManager;

import android.view.View;

/**
 * Passes the clicked view through to the activity's first view-mode handler.
 */
final class ViewModeFirstClickListener implements View.OnClickListener {
    private final WifiControlActivity activity;

    ViewModeFirstClickListener(WifiControlActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.onAutoScanClicked(view);
    }
}
