/*
 * Stand-in for Google Mobile Ads (the 20.x API the code calls is not served): the callback of an
 * interstitial load. Loads on this stand-in never fill, so only onAdFailedToLoad is ever called.
 */
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAdLoadCallback {

    public void onAdLoaded(InterstitialAd interstitialAd) {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
