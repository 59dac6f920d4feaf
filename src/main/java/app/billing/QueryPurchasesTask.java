package app.billing;

import android.text.TextUtils;

import com.android.billingclient.api.Purchase;
import com.jaldetor.camscan.ui.activity.MyApplication;

import app.util.AppUtils;

import d.b.a.a.BillingClientImpl;
import d.b.a.a.k;
import d.b.a.a.w;

import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Runnable that fetches owned purchases of one type, hands each to the manager, or records that
 * the type holds nothing.
 */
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
        BillingClientImpl client = (BillingClientImpl) manager.billingClient;
        Purchase.PurchasesResult result;
        if (!client.isReady()) {
            result = new Purchase.PurchasesResult(k.l, null);
        } else if (TextUtils.isEmpty(skuType)) {
            d.f.b.b.k.n.a_2.f("BillingClient", "Please provide a valid SKU type.");
            result = new Purchase.PurchasesResult(k.f, null);
        } else {
            // Both the scheduling timeout and the wait below are 5000 ms, so run blocks its thread
            // for up to five seconds.
            Future<?> future = client.e(new w(client, skuType), 5000L, null, client.c);
            try {
                result = (Purchase.PurchasesResult) future.get(5000L, TimeUnit.MILLISECONDS);
            } catch (TimeoutException | CancellationException e) {
                result = new Purchase.PurchasesResult(k.m, null);
            } catch (Exception e) {
                result = new Purchase.PurchasesResult(k.j, null);
            }
        }
        // A failed or not-ready query also lands here with a null list, so it is treated the same
        // as owning nothing.
        List<Purchase> purchases = result.a;
        if (purchases != null && purchases.size() > 0) {
            for (Purchase purchase : purchases) {
                manager.handlePurchase(purchase, tag);
            }
        } else {
            BillingManager.Listener listener = manager.listener;
            if (listener != null) {
                PurchaseController controller = (PurchaseController) listener;
                // Any type other than "inapp" is recorded as the subscription check.
                if (skuType.equals("inapp")) {
                    controller.inappChecked = true;
                    controller.hasLifetime = false;
                    // Clears the stored "lifetime" preference so the cleared state holds across
                    // restarts.
                    AppUtils.putBooleanPref(controller.owner.context, "lifetime", false);
                } else {
                    controller.subsChecked = true;
                    controller.hasSubscription = false;
                }
                // Both purchase types were checked and nothing is owned
                if (controller.subsChecked && controller.inappChecked
                        && !controller.hasSubscription && !controller.hasLifetime) {
                    MyApplication.isgold = false;
                    MyApplication.haspurchase = false;
                    controller.owner.setPurchased(false);
                }
            }
        }
    }
}
