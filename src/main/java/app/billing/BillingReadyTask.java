package app.billing;

/**
 * Runnable run when billing is ready, marking the controller ready and starting any deferred
 * refresh.
 */
public final class BillingReadyTask implements Runnable {
    public final BillingManager manager;

    public BillingReadyTask(BillingManager manager) {
        this.manager = manager;
    }

    @Override
    public final void run() {
        BillingManager.BillingListener listener = manager.listener;
        if (listener != null) {
            PurchaseManager controller = (PurchaseManager) listener;
            controller.isResumed = true;
            // Start a refresh that was requested before billing became ready
            if (controller.pendingRefresh) {
                controller.refreshPurchases();
                // The flag is cleared only after refreshPurchases returns, so an exception there
                // leaves the refresh pending.
                controller.pendingRefresh = false;
            }
        }
    }
}
