/*
 * Adapter that hands each native ad loaded by the ads SDK to an AdLoadListener, and drops the ad
 * when that listener is null.
 */
package app.billing;

import com.google.android.gms.ads.nativead.NativeAd;

public class ListenerForwarder implements NativeAd.OnNativeAdLoadedListener {

    public final AdLoadListener listener;

    public ListenerForwarder(AdLoadListener listener) {
        this.listener = listener;
    }

    // NativeAd.OnNativeAdLoadedListener implementation
    @Override
    public void onNativeAdLoaded(NativeAd ad) {
        if (listener != null)
            listener.onResult(ad);
    }

}
