package org.belbevio.WifiManager;

import android.view.View;

/**
 * Passes the clicked view through to the activity's second view-mode handler.
 */
final class ViewModeSecondClickListener implements View.OnClickListener {
    private final WifiControlActivity activity;

    ViewModeSecondClickListener(WifiControlActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.onStartScanClicked(view);
    }
}
