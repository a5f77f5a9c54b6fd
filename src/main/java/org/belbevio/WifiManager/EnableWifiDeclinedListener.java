package org.belbevio.WifiManager;

import android.content.DialogInterface;

/**
 * Passes the dialog and the clicked button id unchanged to the activity's decline handler.
 */
final class EnableWifiDeclinedListener implements DialogInterface.OnClickListener {
    private final WifiControlActivity activity;

    EnableWifiDeclinedListener(WifiControlActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog ,int id) {
        activity.onEnableWifiDeclined(dialog, id);
    }
}
