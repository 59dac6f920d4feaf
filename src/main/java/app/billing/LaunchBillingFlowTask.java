package app.billing;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.SkuDetails;

import java.util.Objects;

/**
 * Runnable that builds the buy request for a single SkuDetails and starts the billing screen
 * through ProxyBillingActivity.
 */
public final class LaunchBillingFlowTask implements Runnable {
    public final BillingManager manager;
    public final SkuDetails skuDetails;

    public LaunchBillingFlowTask(BillingManager manager, SkuDetails skuDetails) {
        this.manager = manager;
        this.skuDetails = skuDetails;
    }

    @Override
    public final void run() {
        BillingManager manager = this.manager;
        SkuDetails skuDetails = this.skuDetails;
        Objects.requireNonNull(manager);
        // The SKU checks, the buy-intent request and ProxyBillingActivity are the library's; a
        // failure is passed on to PurchasesListener as a BillingResult and no activity is started.
        BillingFlowParams params = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
        BillingClient client = manager.billingClient;
        Activity activity = (Activity) manager.context;
        client.launchBillingFlow(activity, params);
    }
}
