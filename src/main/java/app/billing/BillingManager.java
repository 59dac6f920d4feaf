package app.billing;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import com.android.billingclient.api.Purchase;

import d.b.a.a.b_2;
import d.b.a.a.c_2;
import d.b.a.a.d_2;
import d.b.a.a.f_2;

import java.util.List;

/**
 * Handles all the interactions with Play Store (via Billing library) and maintains connection to
 * it through BillingClient
 */
public class BillingManager {

    /**
     * Set only by the connection callback on a zero response; nothing shown resets it, so a later
     * disconnect is not reflected here.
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
    public b_2 billingClient;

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
        billingClient = new c_2(null, true, context, purchaseListener);
        // Connection starts right away; BillingReadyTask runs only if setup reports response code
        // 0.
        startConnection(new BillingReadyTask(this));
    }

    /**
     * Only a purchase whose state is not 4 goes on to acknowledgement; a missing purchaseState
     * reads as 1 and counts as valid.
     */
    public void handlePurchase(final Purchase p, String t) {
        // 4 is the pending state in the purchase JSON
        final int validPurchaseCode = (p.c.optInt("purchaseState", 1) != 4 ? 1 : 2);
        if (validPurchaseCode == 1) {
            // A missing "acknowledged" key reads as true, so such a purchase is handed to the
            // listener instead of being acknowledged again.
            if (!p.c.optBoolean("acknowledged", true)) {
                acknowledge(p, t);
            } else if (listener != null) {
                // The listener must be a PurchaseManager, or this cast throws ClassCastException.
                PurchaseManager manager = (PurchaseManager) listener;
                manager.activity.runOnUiThread(new AcknowledgedPurchaseTask(manager, p));
            }
        } else {
            // 购买尚未完成，还在等待支付, 可能是 pending、Deferred
            p.c.optInt("purchaseState", 1);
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
        d_2 stateListener = new d_2() {
            @Override
            public void a(f_2 billingResult) {
                final int responseCode = billingResult.a;
                if (responseCode == 0) {
                    connected = true;
                    lastResponseCode = responseCode;
                    if (r != null) r.run();
                }
            }
        };
        // 重试会复用同一个 BillingClient
        c_2 clientImpl = (c_2) this.billingClient;
        // A live connection reports success at once, so r runs synchronously on this thread.
        if (clientImpl.a()) {
            d.f.b.b.k.n.a_2.e("BillingClient", "Service connection is valid. No need to re-initialize.");
            stateListener.a(d.b.a.a.k.k);
        } else if (clientImpl.a == 1) {
            d.f.b.b.k.n.a_2.f("BillingClient", "Client is already in the process of connecting to billing service.");
            stateListener.a(d.b.a.a.k.d);
        } else if (clientImpl.a == 3) {
            d.f.b.b.k.n.a_2.f("BillingClient",
                    "Client was already closed and can't be reused. Please create another instance.");
            stateListener.a(d.b.a.a.k.l);
        } else {
            // State 1 is set before binding so a second call in the meantime takes the "already
            // connecting" branch above.
            clientImpl.a = 1;
            d.b.a.a.n broadcastManager = clientImpl.d_4;
            d.b.a.a.m receiver = broadcastManager.b;
            Context receiverContext = broadcastManager.a;
            IntentFilter filter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
            // The receiver flag keeps the updates receiver from being registered twice on retries.
            if (!receiver.b) {
                receiverContext.registerReceiver(receiver.c.b, filter);
                receiver.b = true;
            }
            d.f.b.b.k.n.a_2.e("BillingClient", "Starting in-app billing setup.");
            clientImpl.g = new d.b.a.a.j(clientImpl, stateListener);
            // Binds to the billing service of the Play Store
            Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
            intent.setPackage("com.android.vending");
            List<ResolveInfo> list = clientImpl.e.getPackageManager().queryIntentServices(intent, 0);
            if (list != null && !list.isEmpty()) {
                ServiceInfo serviceInfo = list.get(0).serviceInfo;
                if (serviceInfo != null) {
                    String packageName = serviceInfo.packageName;
                    String name = serviceInfo.name;
                    // Binding only proceeds when the resolved service belongs to the Play Store
                    // package.
                    if ("com.android.vending".equals(packageName) && name != null) {
                        ComponentName componentName = new ComponentName(packageName, name);
                        Intent explicitIntent = new Intent(intent);
                        explicitIntent.setComponent(componentName);
                        explicitIntent.putExtra("playBillingLibraryVersion", clientImpl.b);
                        if (clientImpl.e.bindService(explicitIntent, clientImpl.g, 1)) {
                            d.f.b.b.k.n.a_2.e("BillingClient", "Service was bonded successfully.");
                            // On a successful bind the outcome arrives later through the
                            // connection object stored in g, not here.
                            return;
                        }
                        d.f.b.b.k.n.a_2.f("BillingClient", "Connection to Billing service is blocked.");
                    } else {
                        d.f.b.b.k.n.a_2.f("BillingClient", "The device doesn't have valid Play Store.");
                    }
                }
            }
            // Every failed path falls through to here, resetting the state so a later call may try
            // again.
            clientImpl.a = 0;
            d.f.b.b.k.n.a_2.e("BillingClient", "Billing service unavailable on device.");
            stateListener.a(d.b.a.a.k.c);
        }
    }
}
