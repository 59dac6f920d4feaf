package app.billing;

import android.text.TextUtils;

import d.b.a.a.BillingClient;
import d.b.a.a.BillingClientImpl;
import d.b.a.a.k;
import d.b.a.a.l;
import d.b.a.a.r;
import d.b.a.a.t;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Runnable that queries details for a list of SKUs of one type and reports the result to a
 * SkuDetailsListener bound to the manager.
 */
public final class QuerySkuDetailsTask implements Runnable {
    public final BillingManager manager;
    public final List<String> skus;
    public final String skuType;

    public QuerySkuDetailsTask(BillingManager manager, List<String> skus, String skuType) {
        this.manager = manager;
        this.skus = skus;
        this.skuType = skuType;
    }

    @Override
    public final void run() {
        BillingManager manager = this.manager;
        List<String> skus = this.skus;
        String skuType = this.skuType;
        Objects.requireNonNull(manager);
        // Copies the SKU list, so later changes to the caller's list do not affect this query.
        ArrayList<String> skuList = new ArrayList<>(skus);
        // A null type throws here, while an empty type is reported below through the listener
        // instead.
        if (skuType == null) {
            throw new IllegalArgumentException("SKU type must be set");
        }
        BillingClient client = manager.billingClient;
        SkuDetailsListener listener = new SkuDetailsListener(manager);
        BillingClientImpl clientImpl = (BillingClientImpl) client;
        // When the client is not ready the listener gets k.l with a null list and nothing is
        // scheduled.
        if (!clientImpl.isReady()) {
            listener.onSkuDetailsResponse(k.l, null);
        } else if (TextUtils.isEmpty(skuType)) {
            d.f.b.b.k.n.a_2.f("BillingClient", "Please fix the input params. SKU type can't be empty.");
            listener.onSkuDetailsResponse(k.f, null);
        } else {
            ArrayList<l> skuQueries = new ArrayList<>();
            for (String sku : skuList) {
                // One empty SKU aborts the whole query with an exception, before any request is
                // sent.
                if (TextUtils.isEmpty(sku)) {
                    throw new IllegalArgumentException("SKU must be set.");
                }
                skuQueries.add(new l(sku));
            }
            // A null future means the request could not be scheduled
            if (clientImpl.e(new r(clientImpl, skuType, skuQueries, listener), 30000L, new t(listener),
                    clientImpl.b()) == null) {
                listener.onSkuDetailsResponse(clientImpl.d(), null);
            }
        }
    }
}
