package org.belbevio.WifiManager;

import android.content.DialogInterface;

/**
 * Passes the dialog and the clicked button id unchanged to the activity's confirm handler.
 */
final class EnableWifiConfirmedListener implements DialogInterface.OnClickListener {
    private final WifiControlActivity activity;

    EnableWifiConfirmedListener(WifiControlActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        activity.onEnableWifiConfirmed(dialog, id);
    }
}
