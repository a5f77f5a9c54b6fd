package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for Google Mobile Ads' AdView (banner), which cannot be had here; see BaseAdView.
 */
public final class AdView extends BaseAdView {
    public AdView(Context context) {
        super(context);
    }
}
