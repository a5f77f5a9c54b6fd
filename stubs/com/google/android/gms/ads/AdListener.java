package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' AdListener, which cannot be had here.
 */
public abstract class AdListener {
    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }
}
