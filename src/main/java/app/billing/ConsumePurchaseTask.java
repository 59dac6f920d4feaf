package app.billing;

import android.text.TextUtils;

import com.android.billingclient.api.Purchase;

import d.b.a.a.BillingClient;
import d.b.a.a.BillingClientImpl;
import d.b.a.a.ConsumeParams;
import d.b.a.a.k;
import d.b.a.a.o;
import d.b.a.a.p;

import java.util.Objects;

/**
 * Runnable that consumes one purchase by its token and reports through a ConsumeListener.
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
        // A null token throws, while an empty token is reported to the listener as k.i.
        if (token == null) {
            throw new IllegalArgumentException("Purchase token must be set");
        }
        ConsumeParams params = new ConsumeParams();
        params.a = token;
        BillingClient client = manager.billingClient;
        ConsumeListener listener = new ConsumeListener(manager, purchase, tag);
        BillingClientImpl clientImpl = (BillingClientImpl) client;
        // Each failure path still calls the listener, so the retry count in ConsumeListener also
        // runs for errors that are not network errors.
        if (!clientImpl.isReady()) {
            listener.onConsumeResponse(k.l);
        } else if (TextUtils.isEmpty(params.a)) {
            d.f.b.b.k.n.a_2.f("BillingClient", "Please provide a valid purchase token.");
            listener.onConsumeResponse(k.i);
        } else if (!clientImpl.k_2) {
            listener.onConsumeResponse(k.b);
        } else if (clientImpl.e(new p(clientImpl, params, listener), 30000L, new o(listener), clientImpl.b()) == null) {
            // A null future means the request could not be scheduled
            listener.onConsumeResponse(clientImpl.d());
        }
    }
}
