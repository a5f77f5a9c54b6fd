package org.belbevio.WifiManager;

import android.view.View;

/**
 * Passes the clicked view through to the activity's auto-scan handler.
 */
final class AutoScanClickListener implements View.OnClickListener {
    private final WifiControlActivity activity;

    AutoScanClickListener(WifiControlActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.onAutoScanClicked(view);
    }
}
