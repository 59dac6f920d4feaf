/*
 * Runnable that clears the show-sale setting of the countdown's IAP activity, then checks that
 * activity reference is non-null.
 */
package app.listener;

import java.util.Objects;

/**
 * 重置Runnable
 */
public class ResetRunnable implements Runnable {
    public final IapCountdown iapCountdown;

    public ResetRunnable(IapCountdown iapCountdown) {
        this.iapCountdown = iapCountdown;
    }

    @Override
    public void run() {
        iapCountdown.activity.settings.setShowSale(false);
        Objects.requireNonNull(iapCountdown.activity);
    }
}
