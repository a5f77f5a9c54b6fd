package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for Google Mobile Ads' NativeExpressAdView, which cannot be had here; see BaseAdView.
 */
public final class NativeExpressAdView extends BaseAdView {
    public NativeExpressAdView(Context context) {
        super(context);
    }

    public void setVideoOptions(VideoOptions videoOptions) {
    }
}
