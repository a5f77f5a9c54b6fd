/*
 * Forwards every renderer handed to the ad listener, null included, to the activity's
 * onNativeAdChange.
 */
package org.belbevio.WifiManager;

final class AdCallbackBridge implements AdHelper.AdViewListener {
    private final WifiControlActivity activity;

    AdCallbackBridge(WifiControlActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAdViewReady(AdHelper.AdViewRenderer renderer) {
        this.activity.onNativeAdChange(renderer);
    }
}
