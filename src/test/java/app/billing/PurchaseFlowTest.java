/*
 * Feeds purchases built from JSON into the app's billing listeners and manager, checking when a
 * purchase grants gold, when it does not, and when a stored grant is taken back. Grants show up in
 * the static gold flag and in stored preferences such as the premium flag, the lifetime flag, the
 * token and the product id. Listener callbacks are called directly, and the main looper is run
 * afterwards so that posted work finishes. OwnedPurchases stands in for the Play client where a
 * test needs a connection that succeeds at once.
 */
package app.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PriceChangeConfirmationListener;
import com.android.billingclient.api.PriceChangeFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.jaldetor.camscan.ui.activity.IAPActivity;
import com.jaldetor.camscan.ui.activity.MyApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.filemenu.AppPrefs;

/** What follows a purchase, with Purchase objects built by the test from JSON (their public constructor). */
@RunWith(RobolectricTestRunner.class)
public class PurchaseFlowTest {

    /**
     * Response code 0 is BillingResponseCode.OK.
     */
    static final BillingResult OK = BillingResult.newBuilder().setResponseCode(0).build();

    @Before
    public void freshState() {
        AppPrefs.instance = null;
        MyApplication.isgold = false;
        MyApplication.haspurchase = false;
    }

    /**
     * The order id, package and time are fixed. Only the product, token, purchase state and
     * acknowledged flag change between cases.
     */
    static Purchase purchase(String sku, String token, int state, boolean acknowledged) throws Exception {
        return new Purchase("{\"orderId\":\"GPA.1\",\"packageName\":\"com.jaldetor.camscan\",\"productId\":\"" + sku
                + "\",\"purchaseTime\":1600000000000,\"purchaseState\":" + state + ",\"purchaseToken\":\"" + token
                + "\",\"acknowledged\":" + acknowledged + "}", "signature");
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aLifetimePurchaseMakesTheUserGoldAndClosesTheScreen() throws Exception {
        IAPActivity activity = Robolectric.buildActivity(IAPActivity.class, new Intent()).setup().get();
        // Play's answer after the billing flow
        new PurchasesListener(activity.purchaseManager.billing).onPurchasesUpdated(OK,
                Collections.singletonList(purchase("ll_cs_grp2_lt_40s", "tok-life", 0, true)));
        idle();
        assertTrue(MyApplication.isgold);
        assertTrue(activity.settings.prefs.getBoolean("premiumplan", false));
        assertTrue(activity.settings.isLifetime());
        assertEquals("tok-life", activity.settings.getPurchaseToken());
        assertEquals("ll_cs_grp2_lt_40s", activity.settings.getSubscriptionId());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void onlyACompletedLivePurchaseGrants() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A PurchaseManager on a plain activity exercises the billing logic without the purchase
        // screen's views.
        PurchaseManager manager = new PurchaseManager(activity);
        BillingManager billing = manager.billing;

        // The purchase with state 4 (the test's pending one) adds nothing to the pending count.
        billing.handlePurchase(purchase("ll_cs_grp2_1y_15s", "tok-pending", 4, false), "");
        assertEquals(0, billing.pendingCount);
        // not yet acknowledged: the acknowledge waits for a connection, which reports billing unavailable
        Purchase fresh = purchase("ll_cs_grp2_1y_15s", "tok-new", 0, false);
        billing.handlePurchase(fresh, "");
        // The unacknowledged purchase queues its acknowledge, which raises the count to 1.
        assertEquals(1, billing.pendingCount);
        // a failed acknowledge is tried again
        new ConsumeListener(billing, fresh, "").onAcknowledgePurchaseResponse(BillingResult.newBuilder().setResponseCode(6).build());
        assertEquals(2, billing.pendingCount);
        // a subscription whose token the server reported expired
        manager.settings.prefs.edit().putString("expiredpurchasetoken", "tok-old").commit();
        // The token matches the stored expired token, so this purchase grants nothing even though
        // it is acknowledged.
        billing.handlePurchase(purchase("ll_cs_grp2_1y_15s", "tok-old", 0, true), "");
        idle();
        assertFalse(MyApplication.isgold);
        assertFalse(manager.settings.prefs.getBoolean("premiumplan", false));

        // once Play acknowledges the new one, it is granted
        new ConsumeListener(billing, fresh, "").onAcknowledgePurchaseResponse(OK);
        idle();
        assertTrue(MyApplication.isgold);
        assertTrue(manager.settings.prefs.getBoolean("premiumplan", false));
        // The product is a subscription, so the grant does not set the lifetime flag.
        assertFalse(manager.settings.isLifetime());
    }

    @Test
    public void theTrialCheckWithoutNetworkTimeLeavesTheRefreshWaiting() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PurchaseManager manager = new PurchaseManager(activity);
        // a stored expiry in the future is not trusted without the network time
        manager.settings.prefs.edit().putLong("expirationtime", System.currentTimeMillis() + 86400000L).commit();
        Thread check = new Thread(new TrialCheckRunnable(manager));
        check.start();
        // join waits at most ten seconds. The next assertion shows that the check thread finished
        // inside that time.
        check.join(10000);
        assertFalse(check.isAlive());
        // The check time stays 0 because no network time was obtained.
        assertEquals(0, manager.lastCheckTime);
        idle();
        assertFalse(MyApplication.isgold);
        assertFalse(manager.isResumed);
        assertTrue(manager.pendingRefresh);
    }

    @Test
    public void restoreAtStartRunsOnceBillingIsReady() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PurchaseManager owner = new PurchaseManager(activity);
        // Called before billing is ready, the refresh is only queued. The BillingReadyTask given
        // to startConnection below runs it.
        owner.refreshPurchases();
        // The fake client answers startConnection on the same thread, so the queued restore runs
        // inside the next call.
        owner.billing.billingClient = new OwnedPurchases(purchase("ll_cs_grp1_lt_10s", "tok-restored", 0, true));
        owner.billing.startConnection(new BillingReadyTask(owner.billing));
        idle();
        assertTrue(owner.isResumed);
        assertFalse(owner.pendingRefresh);
        assertTrue(MyApplication.isgold);
        assertTrue(owner.settings.isLifetime());

        // nothing owned of either type: the stored grant is taken back
        PurchaseManager none = new PurchaseManager(activity);
        none.billing.billingClient = new OwnedPurchases();
        // The manager is marked resumed before refreshing so that the refresh runs at once against
        // the empty fake. With nothing owned of either type, the grant is cleared.
        none.billing.startConnection(null);
        none.isResumed = true;
        none.refreshPurchases();
        assertFalse(MyApplication.isgold);
        assertFalse(none.settings.prefs.getBoolean("premiumplan", false));
        assertFalse(none.settings.isLifetime());
    }

    /** Play's answers for an account that owns the given one-time purchases (the test's own). */
    static class OwnedPurchases extends BillingClient {
        final List<Purchase> owned = new ArrayList<>();

        OwnedPurchases(Purchase... purchases) {
            Collections.addAll(owned, purchases);
        }

        /**
         * Reports setup finished with OK straight away, on the calling thread.
         */
        @Override public void startConnection(BillingClientStateListener listener) { listener.onBillingSetupFinished(OK); }
        @Override public boolean isReady() { return true; }
        @Override public int getConnectionState() { return ConnectionState.CONNECTED; }
        @Override public Purchase.PurchasesResult queryPurchases(String type) {
            // One-time products return the owned list. Any other type, such as subscriptions, gets
            // an empty list.
            return new Purchase.PurchasesResult(OK, type.equals(SkuType.INAPP) ? owned : new ArrayList<>());
        }
        @Override public void endConnection() { }
        @Override public BillingResult isFeatureSupported(String f) { throw new UnsupportedOperationException(); }
        @Override public BillingResult launchBillingFlow(Activity a, BillingFlowParams p) { throw new UnsupportedOperationException(); }
        @Override public void acknowledgePurchase(AcknowledgePurchaseParams p, AcknowledgePurchaseResponseListener l) { throw new UnsupportedOperationException(); }
        @Override public void consumeAsync(ConsumeParams p, ConsumeResponseListener l) { throw new UnsupportedOperationException(); }
        @Override public void launchPriceChangeConfirmationFlow(Activity a, PriceChangeFlowParams p, PriceChangeConfirmationListener l) { throw new UnsupportedOperationException(); }
        @Override public void queryPurchaseHistoryAsync(String t, PurchaseHistoryResponseListener l) { throw new UnsupportedOperationException(); }
        @Override public void queryPurchasesAsync(String t, PurchasesResponseListener l) { throw new UnsupportedOperationException(); }
        @Override public void querySkuDetailsAsync(SkuDetailsParams p, SkuDetailsResponseListener l) { throw new UnsupportedOperationException(); }
    }
}
