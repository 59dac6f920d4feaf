package app.billing;

import com.android.billingclient.api.Purchase;

import d.b.a.a.BillingResult;

import java.util.Objects;

/**
 * Receives the consume result for one purchase and either finishes it on the UI thread or retries
 * the consume.
 */
public final class ConsumeListener {
    public final BillingManager manager;
    public final Purchase purchase;
    public final String tag;

    public ConsumeListener(BillingManager manager, Purchase purchase, String tag) {
        this.manager = manager;
        this.purchase = purchase;
        this.tag = tag;
    }

    public final void onConsumeResponse(BillingResult result){
        BillingManager manager = this.manager;
        Purchase purchase = this.purchase;
        String tag = this.tag;
        Objects.requireNonNull(manager);
        // Result code 0 counts as success.
        if (result.a == 0) {
            BillingManager.Listener listener = manager.listener;
            if (listener != null) {
                PurchaseController controller = (PurchaseController) listener;
                controller.activity.runOnUiThread(new PurchaseFinishedTask(controller, purchase));
            }
        } else if (manager.consumeRetries <= 3) {
            manager.consumePurchase(purchase, tag);
        } else {
            BillingManager.Listener listener = manager.listener;
            if (listener != null) {
                PurchaseController controller = (PurchaseController) listener;
                controller.activity.runOnUiThread(new PurchaseFinishedTask(controller, purchase));
            }
        }
    }

}
