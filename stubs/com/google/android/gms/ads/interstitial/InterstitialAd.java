/*
 * Stand-in for Google Mobile Ads (the 20.x API the code calls is not served): the interstitial ad.
 * Ad serving is a remote service that can't be had here: every load reports a failed load (no fill),
 * so no InterstitialAd object is ever made by a load.
 */
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAd {

    public static void load(Context context, String adUnitId, AdRequest request,
                            InterstitialAdLoadCallback callback) {
        LoadAdError.deliverNoFill(callback::onAdFailedToLoad);
    }

    public abstract void setFullScreenContentCallback(FullScreenContentCallback callback);

    public abstract void show(Activity activity);
}
