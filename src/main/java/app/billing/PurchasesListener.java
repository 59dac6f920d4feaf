package app.billing;

import com.android.billingclient.api.Purchase;

import d.b.a.a.BillingResult;

import java.util.List;

/**
 * Passes purchases from a purchases response to the manager as restored purchases.
 */
public final class PurchasesListener {
    public final BillingManager manager;

    public PurchasesListener(BillingManager manager) {
        this.manager = manager;
    }

    public final void onPurchasesResponse(BillingResult result, List<Purchase> purchases){
        BillingManager.Listener listener = manager.listener;
        if (listener != null) {
            PurchaseController controller = (PurchaseController) listener;
            if (result.a == 0 && purchases != null) {
                for (Purchase purchase : purchases) {
                    BillingManager billingManager = controller.billingManager;
                    if (billingManager != null) {
                        // Marks the controller as restoring before each purchase is handled, with
                        // an empty tag.
                        controller.restoring = true;
                        billingManager.handlePurchase(purchase, "");
                    }
                }
            }
        }
    }

}
