package app.billing;

/**
 * Runnable run when billing is ready, marking the controller ready and starting any deferred
 * purchase.
 */
public final class BillingReadyTask implements Runnable {
    public final BillingManager manager;

    public BillingReadyTask(BillingManager manager) {
        this.manager = manager;
    }

    @Override
    public final void run() {
        BillingManager.Listener listener = manager.listener;
        if (listener != null) {
            PurchaseController controller = (PurchaseController) listener;
            controller.billingReady = true;
            // Start a purchase that was requested before billing became ready
            if (controller.pendingPurchase) {
                controller.startPurchase();
                // The flag is cleared only after startPurchase returns, so an exception there
                // leaves the purchase pending.
                controller.pendingPurchase = false;
            }
        }
    }
}
