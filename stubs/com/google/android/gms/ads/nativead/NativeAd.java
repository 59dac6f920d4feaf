/*
 * Stand-in for Google Mobile Ads (the 20.x API the code calls is not served): a loaded native ad.
 * Loads on this stand-in never fill (AdLoader), so no NativeAd object is ever made.
 */
package com.google.android.gms.ads.nativead;

public abstract class NativeAd {

    public abstract String getHeadline();

    public abstract String getBody();

    public abstract String getCallToAction();

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }
}
