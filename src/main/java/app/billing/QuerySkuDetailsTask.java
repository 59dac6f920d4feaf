package app.billing;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetailsParams;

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
        // A null type throws here, while an empty type is reported through the listener
        // instead.
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(skuType).build();
        BillingClient client = manager.billingClient;
        SkuDetailsListener listener = new SkuDetailsListener(manager);
        // When the client is not ready the listener gets an error with a null list.
        client.querySkuDetailsAsync(params, listener);
    }
}
