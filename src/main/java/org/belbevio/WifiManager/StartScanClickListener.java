package org.belbevio.WifiManager;

import android.view.View;

/**
 * Passes the clicked view through to the activity's start-scan handler.
 */
final class StartScanClickListener implements View.OnClickListener {
    private final WifiControlActivity activity;

    StartScanClickListener(WifiControlActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.onStartScanClicked(view);
    }
}
