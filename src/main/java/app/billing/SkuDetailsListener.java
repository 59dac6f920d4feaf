/*
 * Handles the SKU details reply started by QuerySkuDetailsTask. For each returned detail whose SKU
 * matches an id in the controller's skuIds, it builds a Review with the formatted price, the price
 * in micros and any free-trial period. It stores the Review in productMap under that id's index
 * and appends the detail to skuDetailsList. When the list size equals the size of skuIds, it gives
 * productMap to the IAPActivity and sends message 11 to its handler.
 */
package app.billing;

import android.os.Message;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.jaldetor.camscan.ui.activity.IAPActivity;

import app.model.Review;

import java.util.HashMap;
import java.util.List;
import java.util.Objects;

public final class SkuDetailsListener implements SkuDetailsResponseListener {
    public final BillingManager manager;

    public SkuDetailsListener(BillingManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onSkuDetailsResponse(BillingResult result, List<SkuDetails> detailsList){
        BillingManager manager = this.manager;
        Objects.requireNonNull(manager);
        // A non-zero code or a null list, as happens when the client is not ready, is ignored and
        // nothing is notified.
        if (result.getResponseCode() == 0 && detailsList != null) {
            BillingManager.BillingListener listener = manager.listener;
            if (listener != null) {
                PurchaseManager controller = (PurchaseManager) listener;
                for (SkuDetails details : detailsList) {
                    // If a SKU is listed twice in skuIds, each index gets its own Review and the
                    // detail is appended once for each match.
                    for (int i = 0; i < controller.skuIds.size(); i++) {
                        if (controller.skuIds.get(i).equals(details.getSku())) {
                            Review review = new Review();
                            review.label = details.getPrice();
                            // Micros are millionths of the currency unit, so a price of 1.99 gives
                            // 1990000.0.
                            review.score = (double) details.getPriceAmountMicros();
                            // A null or empty trial period leaves comment unassigned.
                            if (details.getFreeTrialPeriod() != null && !details.getFreeTrialPeriod().equals("")) {
                                review.comment = details.getFreeTrialPeriod();
                            }
                            controller.productMap.put(i, review);
                            // The list keeps growing across responses, and the check below tests
                            // for equality, so it fires only on the response that brings the size
                            // exactly to the size of skuIds.
                            controller.skuDetailsList.add(details);
                        }
                    }
                }
                // Notify the purchase screen once every requested SKU has details
                if (controller.skuDetailsList.size() == controller.skuIds.size()) {
                    PurchaseManager.PurchaseListener priceListener = controller.listener;
                    if (priceListener != null) {
                        HashMap<Integer, Review> prices = controller.productMap;
                        // The price listener must be an IAPActivity, or the cast throws.
                        IAPActivity activity = (IAPActivity) priceListener;
                        // The map reference is shared, not copied, so later puts show up in the
                        // activity.
                        activity.priceMap = prices;
                        Message message = new Message();
                        message.what = 11;
                        activity.handler.sendMessage(message);
                    }
                }
            }
        }
    }

}
