/*
 * Receives purchase updates from the billing client and passes each purchase to the controller's
 * BillingManager with an empty tag, setting the controller's restoring flag before each call.
 */
package app.billing;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.List;

public final class PurchasesListener implements PurchasesUpdatedListener {
    public final BillingManager manager;

    public PurchasesListener(BillingManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onPurchasesUpdated(BillingResult result, List<Purchase> purchases){
        BillingManager.BillingListener listener = manager.listener;
        if (listener != null) {
            PurchaseManager controller = (PurchaseManager) listener;
            // Any non-zero code, or a null list, is dropped with no callback.
            if (result.getResponseCode() == 0 && purchases != null) {
                for (Purchase purchase : purchases) {
                    // Uses the controller's billing manager, not this listener's own manager
                    // field, and checks it for null on each purchase.
                    BillingManager billingManager = controller.billing;
                    if (billingManager != null) {
                        controller.restoring = true;
                        billingManager.handlePurchase(purchase, "");
                    }
                }
            }
        }
    }

}
