package app.billing;

import com.jaldetor.camscan.ui.activity.MyApplication;

/**
 * Checks the stored expiration time against the current time and either grants gold status or asks
 * the owner to refresh purchases.
 */
public class TrialCheckRunnable implements Runnable {

    /**
     * The owner
     */
    public final PurchaseManager owner;

    /**
     * Instantiates a new Trial check runnable.
     *
     * @param manager the owner
     */
    public TrialCheckRunnable(PurchaseManager manager) {
        this.owner = manager;
    }

    /**
     * Marks the user as gold while the current time is before the stored expiration time,
     * otherwise asks the owner to refresh purchases.
     */
    @Override
    public void run() {

        // The result is stored on the owner, so the time of this check stays visible after the
        // run.
        owner.lastCheckTime = app.util.ImageUtils.getServerTime();
        // A time of 0 skips the expiration compare and goes straight to a purchase refresh.
        if (owner.lastCheckTime != 0) {
            if (owner.lastCheckTime < owner.settings.getExpirationTime()) {
                MyApplication.isgold = true;
            } else {
                // Message 1 makes uiHandler call refreshPurchases.
                owner.uiHandler.sendEmptyMessage(1);
            }
        } else {
            owner.uiHandler.sendEmptyMessage(1);
        }
    }
}
