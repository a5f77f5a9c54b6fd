package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' AdRequest, which cannot be had here. It carries nothing: there is
 * no ad server to send it to.
 */
public final class AdRequest {
    private AdRequest() {
    }

    public static final class Builder {
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
