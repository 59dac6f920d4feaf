/*
 * Handles the reply to one acknowledge call that ConsumePurchaseTask starts. On success, or once
 * the manager's pendingCount is above 3, it posts a PurchaseVerifier for the purchase to the
 * controller's activity UI thread. Otherwise it calls manager.acknowledge again with the same
 * purchase and tag.
 */
package app.billing;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.Objects;

/**
 * Receives the acknowledge result for one purchase and either finishes it on the UI thread or
 * retries the acknowledge.
 */
public final class ConsumeListener implements AcknowledgePurchaseResponseListener {
    public final BillingManager manager;
    public final Purchase purchase;
    public final String tag;

    public ConsumeListener(BillingManager manager, Purchase purchase, String tag) {
        this.manager = manager;
        this.purchase = purchase;
        this.tag = tag;
    }

    @Override
    public final void onAcknowledgePurchaseResponse(BillingResult result){
        BillingManager manager = this.manager;
        Purchase purchase = this.purchase;
        String tag = this.tag;
        // A null manager throws NullPointerException here, before the response code is read.
        Objects.requireNonNull(manager);
        // Response code 0 is success.
        if (result.getResponseCode() == 0) {
            BillingManager.BillingListener listener = manager.listener;
            if (listener != null) {
                // The manager's listener must be a PurchaseManager, or the cast throws.
                PurchaseManager controller = (PurchaseManager) listener;
                controller.activity.runOnUiThread(new PurchaseVerifier(controller, purchase));
            }
        } else if (manager.pendingCount <= 3) {
            manager.acknowledge(purchase, tag);
        } else {
            BillingManager.BillingListener listener = manager.listener;
            if (listener != null) {
                PurchaseManager controller = (PurchaseManager) listener;
                controller.activity.runOnUiThread(new PurchaseVerifier(controller, purchase));
            }
        }
    }

}
