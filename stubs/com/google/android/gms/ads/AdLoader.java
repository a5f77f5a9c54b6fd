package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeContentAd;

/**
 * Stand-in for Google Mobile Ads' AdLoader (native ads), which cannot be had here: no native ad
 * ever loads.
 */
public final class AdLoader {
    private AdLoader() {
    }

    public void loadAd(AdRequest request) {
    }

    public static final class Builder {
        public Builder(Context context, String adUnitId) {
        }

        public Builder forContentAd(NativeContentAd.OnContentAdLoadedListener listener) {
            return this;
        }

        public Builder withNativeAdOptions(NativeAdOptions options) {
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            return this;
        }

        public AdLoader build() {
            return new AdLoader();
        }
    }
}
