package app.billing;

import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

/**
 * Handles all the interactions with Play Store (via Billing library) and maintains connection to
 * it through BillingClient
 */
public class BillingManager {

    /**
     * Set by the connection callback on a zero response and cleared when the service disconnects.
     */
    public boolean connected;

    public int lastResponseCode;

    /**
     * Incremented once per acknowledge call that has a client; nothing shown decrements it.
     */
    public int pendingCount = 0;

    public Context context;

    public interface BillingListener {
    }

    public BillingListener listener;

    /** A reference to BillingClient **/
    public BillingClient billingClient;

    /**
     * Creates the billing client and starts connecting to it
     */
    public BillingManager(Context context, BillingListener listener) {
        this.context = context;
        this.listener = listener;
        PurchasesListener purchaseListener = new PurchasesListener(this);
        // The listener and context fields are already assigned before this check, but no client is
        // created or connected for a null context.
        if (context == null) {
            throw new IllegalArgumentException("Please provide a valid Context.");
        }
        billingClient = BillingClient.newBuilder(context).setListener(purchaseListener).enablePendingPurchases().build();
        // Connection starts right away; BillingReadyTask runs only if setup reports response code
        // 0.
        startConnection(new BillingReadyTask(this));
    }

    /**
     * Only a purchase whose state is not 4 goes on to acknowledgement; a missing purchaseState
     * reads as 1 and counts as valid.
     */
    public void handlePurchase(final Purchase p, String t) {
        // PENDING stands for state 4 in the purchase JSON
        final int validPurchaseCode = (p.getPurchaseState() != Purchase.PurchaseState.PENDING ? 1 : 2);
        if (validPurchaseCode == 1) {
            // A missing "acknowledged" key reads as true, so such a purchase is handed to the
            // listener instead of being acknowledged again.
            if (!p.isAcknowledged()) {
                acknowledge(p, t);
            } else if (listener != null) {
                // The listener must be a PurchaseManager, or this cast throws ClassCastException.
                PurchaseManager manager = (PurchaseManager) listener;
                manager.activity.runOnUiThread(new PurchaseVerifier(manager, p));
            }
        } else {
            // 购买尚未完成，还在等待支付, 可能是 pending、Deferred
            p.getPurchaseState();
        }
    }

    /**
     * Does nothing when there is no billing client; otherwise it runs the task now if connected,
     * or after a fresh connection succeeds.
     */
    public void acknowledge(final Purchase p, String t) {
        if (billingClient != null) {
            pendingCount++;

            ConsumePurchaseTask task = new ConsumePurchaseTask(this, p, t);

            if (connected)
                task.run();
            else
                startConnection(task);
        }
    }

    /**
     * Starts up BillingClient setup process asynchronously
     *
     */
    public final void startConnection(final Runnable r) {
        if (this.billingClient == null) return;
        // Only response code 0 marks the manager connected and runs r; any other code drops r
        // without retrying.
        BillingClientStateListener stateListener = new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                final int responseCode = billingResult.getResponseCode();
                if (responseCode == 0) {
                    connected = true;
                    lastResponseCode = responseCode;
                    if (r != null) r.run();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                connected = false;
            }
        };
        // 重试会复用同一个 BillingClient
        // A live connection reports success at once; binding to the Play Store's billing service
        // and its failures are the library's, and the outcome arrives through stateListener.
        this.billingClient.startConnection(stateListener);
    }
}
