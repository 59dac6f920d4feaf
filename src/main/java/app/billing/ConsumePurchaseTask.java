package app.billing;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import java.util.Objects;

/**
 * Runnable that acknowledges one purchase by its token and reports through a ConsumeListener.
 */
public final class ConsumePurchaseTask implements Runnable {
    public final BillingManager manager;
    public final Purchase purchase;
    public final String tag;

    public ConsumePurchaseTask(BillingManager manager, Purchase purchase, String tag) {
        this.manager = manager;
        this.purchase = purchase;
        this.tag = tag;
    }

    @Override
    public final void run(){
        BillingManager manager = this.manager;
        Purchase purchase = this.purchase;
        String tag = this.tag;
        Objects.requireNonNull(manager);
        String token = purchase.getPurchaseToken();
        // A null token throws, while an empty token is reported to the listener as an error.
        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(token).build();
        BillingClient client = manager.billingClient;
        ConsumeListener listener = new ConsumeListener(manager, purchase, tag);
        // Each failure path still calls the listener, so the retry count in ConsumeListener also
        // runs for errors that are not network errors.
        client.acknowledgePurchase(params, listener);
    }
}
