package app.billing;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;
import com.google.firebase.analytics.FirebaseAnalytics;

import app.model.Review;
import app.filemenu.AppPrefs;

import org.greenrobot.eventbus.EventBus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * Holds the product id list, the queried SKU details and the state flags, and starts billing
 * queries and purchase flows through BillingManager.
 */
public class PurchaseManager implements BillingManager.BillingListener {

    public BillingManager billing;


    public interface PurchaseListener {

        /** A purchase was granted; the purchase screen reports it and closes. */
        void onPurchaseSuccess();
    }


    public PurchaseListener listener;

    public AppPrefs settings;
    /**
     * The Product map.
     */
    public HashMap<Integer, Review> productMap;
    /**
     * The Sku ids.
     */
    public ArrayList<String> skuIds = new ArrayList<>();
    /**
     * The Sku details list.
     */
    public ArrayList<SkuDetails> skuDetailsList = new ArrayList<>();
    /**
     * The Activity.
     */
    public Activity activity;
    /**
     * The Pending position.
     */
    public int pendingPosition;
    /**
     * The Query all skus.
     */
    public boolean queryAllSkus;
    /**
     * The Iso date format.
     */
    public SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * The Compact date format.
     */
    public SimpleDateFormat compactDateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
    /**
     * The Last check time.
     */
    public long lastCheckTime = 0;
    /**
     * The subscription check: set by an empty SUBS query or a subscription grant.
     */
    public boolean isConnected = false;
    /**
     * The one-time (INAPP) check: set by an empty INAPP query or a lifetime grant.
     */
    public boolean isLoading = false;
    /**
     * Whether a subscription is owned, as far as the subscription check has seen.
     */
    public boolean isPurchasing = false;
    /**
     * Whether a lifetime product is owned, as far as the one-time check has seen.
     */
    public boolean isRestored = false;
    /**
     * The Is resumed: set once billing is ready (BillingReadyTask).
     */
    public boolean isResumed = false;
    /**
     * Set before each purchase from a purchases-updated answer is handled.
     */
    public boolean restoring = false;
    /**
     * The Pending refresh.
     */
    public boolean pendingRefresh = false;
    /**
     * The Is trial expired.
     */
    public boolean isTrialExpired = false;
    /**
     * The Was purchased at startup.
     */
    public boolean wasPurchased;
    /**
     * The Ui handler.
     */
    public Handler uiHandler = new Handler() {
        // Handler bound to the thread that creates this manager. Background work posts here so
        // refreshPurchases runs on that thread.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // sent by TrialCheckRunnable when no valid trial is found
                case 1:
                    refreshPurchases();
                    break;
            }
        }

    };
    /**
     * The Analytics.
     */
    public FirebaseAnalytics analytics;

    /**
     * Instantiates a new Purchase manager.
     *
     * @param activity the activity
     */
    public PurchaseManager(Activity activity) {
        this.productMap = new HashMap<>();
        // Getting the FirebaseAnalytics instance
        this.analytics = FirebaseAnalytics.getInstance(activity);
        this.activity = activity;
        // Both formats are pinned to UTC so the strings they produce do not depend on the device
        // time zone.
        this.isoDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        settings = AppPrefs.getInstance(activity);
        this.compactDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        //products id
        //group 1
        skuIds.add("ll_cs_grp1_lt_60s");
        // The order of skuIds is relied on by index: startPurchase reads position + 3, and offers
        // read index 9 or 10.
        skuIds.add("ll_cs_grp1_1y_s30");
        skuIds.add("ll_cs_grp1_1m_s5");
        ///end group 1

        ///group 2
        skuIds.add("ll_cs_grp2_lt_40s");
        skuIds.add("ll_cs_grp2_1y_15s");
        skuIds.add("ll_cs_grp2_1m_3s");
        ///end group2


        skuIds.add("ll_cs_grp1_lt_15s");
        skuIds.add("ll_cs_grp1_1y_s7");
        skuIds.add("ll_cs_grp2_1m_1s");
        skuIds.add("ll_cs_grp1_lt_10s");
        skuIds.add("ll_cs_grp1_lt_7s");

        // Created last, after skuIds is filled, since the BillingManager receives this object as
        // its listener.
        this.billing = new BillingManager(this.activity, this);
    }

    /**
     * Posts the purchase event when the purchase state differs from the stored one and is active.
     *
     * @param manager  the manager
     * @param isActive the is active
     */
    public static void trackPurchaseOnce(PurchaseManager manager, boolean isActive) {
        // The event is posted only on a change to active. An already purchased state or an
        // inactive result posts nothing.
        if (manager.wasPurchased != isActive && isActive == true) {
            //don't send event every time...

            EventBus.getDefault().post("purchaseok");

        }

    }


    /**
     * Queries purchases and, if requested, SKU details; deferred until resumed.
     */
    public void refreshPurchases() {

        // While not resumed, the refresh is only recorded in pendingRefresh, to be run later.
        if (this.isResumed) {
            //check user licenses
            if (this.billing.billingClient != null) {
                // Subscriptions and one-time purchases are queried separately, each run at once or
                // queued until the connection is up.
                QueryPurchasesTask task1 = new QueryPurchasesTask(this.billing, BillingClient.SkuType.SUBS, "");

                // Run now if connected, otherwise once connected
                if (this.billing.connected) {
                    task1.run();

                } else {
                    this.billing.startConnection(task1);

                }

            }
            if (this.billing.billingClient != null) {
                QueryPurchasesTask task1 = new QueryPurchasesTask(this.billing, BillingClient.SkuType.INAPP, "");

                // Run now if connected, otherwise once connected
                if (this.billing.connected) {
                    task1.run();

                } else {
                    this.billing.startConnection(task1);

                }

            }
            // SKU details are fetched only on request, again once for SUBS and once for INAPP with
            // the same id list.
            if (this.queryAllSkus) {
                if (this.billing.billingClient != null) {
                    QuerySkuDetailsTask task1 = new QuerySkuDetailsTask(this.billing, this.skuIds, BillingClient.SkuType.SUBS);
                    // Start the query.
                    if (this.billing.connected) {
                        task1.run();

                    } else {
                        this.billing.startConnection(task1);

                    }
                }

                if (this.billing.billingClient != null) {
                    QuerySkuDetailsTask task1 = new QuerySkuDetailsTask(this.billing, this.skuIds, BillingClient.SkuType.INAPP);
                    // Start the query.
                    if (this.billing.connected) {
                        task1.run();

                    } else {
                        this.billing.startConnection(task1);

                    }
                }

            }
            this.pendingRefresh = false;

        } else {
            this.pendingRefresh = true;
        }
    }


    public void startPurchase(int position, int postion1, boolean isOffer) {
        // Waits until details for every id have arrived. A partial list means some SKU could not
        // be found, so the call does nothing.
        if (this.billing != null && this.skuDetailsList.size() == this.skuIds.size()) {

            SkuDetails skuDetail = null;
            // position 0 maps to skuIds index 3 ("ll_cs_grp2_lt_40s"). A position above 7 goes
            // past the end of the 11-entry list and throws.
            String productId = this.skuIds.get(position + 3);

            if (isOffer) {
                productId = this.skuIds.get(9);///offer inapp

                // Sale type 2 with special times 2 switches the offer from index 9 to index 10.
                if(settings.getSaleType() == 2) {
                    if(settings.getSpecialTimes() == 2) {
                        productId = this.skuIds.get(10);///offer inapp
                    }
                }
            }

            // The details list is in arrival order, not skuIds order, so the product is found by
            // matching its id.
            for (int i = 0; i < this.skuDetailsList.size(); i++) {

                if (this.skuDetailsList.get(i).getSku().equals(productId)) {
                    skuDetail = this.skuDetailsList.get(i);
                    break;
                }
            }

            // Start purchase flow
            if (skuDetail != null && this.billing.billingClient != null) {
                LaunchBillingFlowTask task1 = new LaunchBillingFlowTask(this.billing, skuDetail);

                if (this.billing.connected) {
                    task1.run();

                } else {
                    this.billing.startConnection(task1);

                }
            }

            // Recorded whether or not a flow was launched, as long as the size check above passed.
            this.pendingPosition = postion1;
        }
    }

}
