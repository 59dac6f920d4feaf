/*
 * Stand-in for Google Mobile Ads (the 20.x API the code calls is not served): the listener of a banner or
 * native ad loader. Loads on this stand-in never fill, so the only event delivered is a failed load.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
