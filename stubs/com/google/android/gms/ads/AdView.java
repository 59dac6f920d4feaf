/*
 * Stand-in for Google Mobile Ads (the 20.x API the code calls is not served): the banner view.
 * Ad serving is a remote service that can't be had here: the view stays empty and every load
 * reports a failed load (no fill) to its AdListener.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    private AdSize adSize;
    private String adUnitId;
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /** Never fills: the listener, if any, hears onAdFailedToLoad on the main thread. */
    public void loadAd(AdRequest request) {
        final AdListener listener = adListener;
        if (listener != null) {
            LoadAdError.deliverNoFill(listener::onAdFailedToLoad);
        }
    }
}
