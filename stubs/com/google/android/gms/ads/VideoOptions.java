package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' VideoOptions, which cannot be had here: the placeholder plays no
 * video.
 */
public final class VideoOptions {
    private VideoOptions() {
    }

    public static final class Builder {
        public Builder setStartMuted(boolean startMuted) {
            return this;
        }

        public VideoOptions build() {
            return new VideoOptions();
        }
    }
}
