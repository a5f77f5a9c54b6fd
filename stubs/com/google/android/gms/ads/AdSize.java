package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' AdSize, which cannot be had here: a width and height in dp.
 */
public final class AdSize {
    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
