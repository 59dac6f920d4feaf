package app.billing;

import d.f.b.b.a.b0.NativeAd;

/**
 * Interface used to forward loaded native ads.
 */

public interface AdLoadListener {

    /**
     * Called with each native ad once it has loaded.
     */
    void onResult(NativeAd ad);

}
