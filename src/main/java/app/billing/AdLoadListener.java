package app.billing;

import com.google.android.gms.ads.nativead.NativeAd;

/**
 * Interface used to forward loaded native ads.
 */

public interface AdLoadListener {

    /**
     * Called with each native ad once it has loaded.
     */
    void onResult(NativeAd ad);

}
