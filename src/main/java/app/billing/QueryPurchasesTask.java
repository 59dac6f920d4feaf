/*
 * Runnable that queries the owned purchases of one SKU type and passes each one to handlePurchase
 * with the task's tag. An empty result updates that type's flags on the controller instead. Once
 * both the in-app query and the other-type query have come back empty, the premium state is turned
 * off in MyApplication and in settings.
 */
package app.billing;

import com.android.billingclient.api.Purchase;
import com.jaldetor.camscan.ui.activity.MyApplication;

import app.util.AppUtils;

import java.util.List;

public final class QueryPurchasesTask implements Runnable {
    public final BillingManager manager;
    public final String skuType;
    public final String tag;

    public QueryPurchasesTask(BillingManager manager, String skuType, String tag) {
        this.manager = manager;
        this.skuType = skuType;
        this.tag = tag;
    }

    @Override
    public final void run(){
        BillingManager manager = this.manager;
        String skuType = this.skuType;
        String tag = this.tag;
        // The library waits up to five seconds for the answer, so run blocks its thread that long.
        Purchase.PurchasesResult result = manager.billingClient.queryPurchases(skuType);
        // A null list is treated like an empty one, so it also reaches the reset branch.
        List<Purchase> purchases = result.getPurchasesList();
        if (purchases != null && purchases.size() > 0) {
            for (Purchase purchase : purchases) {
                manager.handlePurchase(purchase, tag);
            }
        } else {
            BillingManager.BillingListener listener = manager.listener;
            if (listener != null) {
                PurchaseManager controller = (PurchaseManager) listener;
                // Any type other than "inapp", such as "subs", takes the else branch.
                if (skuType.equals("inapp")) {
                    controller.isLoading = true;
                    controller.isRestored = false;
                    // The stored lifetime preference is also set to false.
                    AppUtils.putBooleanPref(controller.activity, "lifetime", false);
                } else {
                    controller.isConnected = true;
                    controller.isPurchasing = false;
                }
                // Both purchase types were checked and nothing is owned
                if (controller.isConnected && controller.isLoading
                        && !controller.isPurchasing && !controller.isRestored) {
                    // Example: an empty inapp query sets isLoading to true and isRestored to
                    // false, then an empty subs query sets isConnected to true and isPurchasing to
                    // false, so this block runs on the second call, provided no other code changed
                    // the flags in between.
                    MyApplication.isgold = false;
                    MyApplication.haspurchase = false;
                    controller.settings.setPremiumPlan(false);
                }
            }
        }
    }
}
