/*
 * Both callbacks cast the host to MainCallback, so a host of any other type throws
 * ClassCastException; with a null host they only log.
 */
package app.billing;

import android.util.Log;

import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import app.listener.MainCallback;

/**
 * Stores the loaded interstitial ad on the host activity, or clears it when loading fails.
 */
public class AdLoadCallback extends InterstitialAdLoadCallback{

    public final AdHost host;


    public AdLoadCallback(AdHost host){
        this.host=host;
    }

    @Override
    public void onAdLoaded(InterstitialAd ad) {
        Log.v("mtest","aaaaaaa load");
        if (host!=null) {
            // The ad is written straight into the activity field, so a later load replaces the
            // earlier ad.
            MainCallback callback = (MainCallback) host;
            callback.activity.interstitialAd = ad;

        }

    }

    @Override
    public void onAdFailedToLoad(LoadAdError error) {
        Log.v("mtest","aaaaaaa load failed");
        if (host!=null) {
            MainCallback callback = (MainCallback) host;
            // Null marks that no interstitial is available after a failed load.
            callback.activity.interstitialAd=null;
        }
    }
}
