package app.billing;

import d.f.b.b.a.AdListener;
import d.f.b.b.a.LoadAdError;

/**
 * Ad listener that takes no action on any ad event.
 */
public class AdFailureListener extends AdListener {

    // Load failures are ignored
    @Override
    public void onAdFailedToLoad(LoadAdError error) {
    }

}
