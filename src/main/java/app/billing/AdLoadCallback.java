package app.billing;

import android.util.Log;

import d.f.b.b.a.LoadAdError;
import d.f.b.b.a.z.AppOpenAd;
import app.listener.MainCallback;

/**
 * Stores the loaded app-open ad on the host activity, or clears it when loading fails.
 */
public class AdLoadCallback extends AppOpenAd.AppOpenAdLoadCallback{

    public final AdHost host;


    public AdLoadCallback(AdHost host){
        this.host=host;
    }

    @Override
    public void onAdLoaded(Object o) {
        AppOpenAd ad = (AppOpenAd)o;
        Log.v("mtest","aaaaaaa load");
        if (host!=null) {
            // The host must be a MainCallback, or the cast throws.
            MainCallback callback = (MainCallback) host;
            callback.activity.appOpenAd = ad;

        }

    }

    @Override
    public void onAdFailedToLoad(LoadAdError error) {
        Log.v("mtest","aaaaaaa load failed");
        if (host!=null) {
            MainCallback callback = (MainCallback) host;
            // Clearing on failure keeps an older ad from being shown.
            callback.activity.appOpenAd=null;
        }
    }
}
