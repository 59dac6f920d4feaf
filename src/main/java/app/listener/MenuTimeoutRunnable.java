/*
 * Ends a sale once its stored show time has passed. When the saved show-sale time is earlier than
 * the time from ImageUtils.getServerTime, the show-sale setting is cleared. Disabling the
 * special-offer menu item is posted to the UI thread and skipped when that item is null.
 */
package app.listener;

import com.jaldetor.camscan.ui.activity.MainActivity;

import app.util.ImageUtils;

/**
 * 菜单超时任务
 */
public class MenuTimeoutRunnable implements Runnable {
    public final MainActivity activity;

    public MenuTimeoutRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        long dbShowSaleTime = ImageUtils.getServerTime();
        if (activity.settings.getShowSaleTime() < dbShowSaleTime) {
            activity.settings.setShowSale(false);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (activity.specialOfferItem != null) activity.specialOfferItem.setEnabled(false);
                }
            });
        }
    }
}
