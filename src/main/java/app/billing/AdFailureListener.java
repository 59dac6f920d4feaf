/*
 * Ad listener whose only override, the load-failure callback, does nothing; all other callbacks
 * keep the AdListener behavior.
 */
package app.billing;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;

public class AdFailureListener extends AdListener {

    // Load failures are ignored
    @Override
    public void onAdFailedToLoad(LoadAdError error) {
    }

}
