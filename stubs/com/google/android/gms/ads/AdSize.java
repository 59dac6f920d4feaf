/*
 * Stand-in for Google Mobile Ads (the 20.x API the code calls is not served): the size of a banner.
 * Ads can't be had here: banners load through AdView, whose loads never fill.
 */
package com.google.android.gms.ads;

public final class AdSize {

    /** The standard 320 x 50 dp banner. */
    public static final AdSize BANNER = new AdSize(320, 50);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
