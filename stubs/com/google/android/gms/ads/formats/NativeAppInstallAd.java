package com.google.android.gms.ads.formats;

/**
 * Stand-in for Google Mobile Ads' NativeAppInstallAd, which cannot be had here. No native ad ever
 * loads.
 */
public abstract class NativeAppInstallAd extends NativeAd {
    public abstract void destroy();
}
