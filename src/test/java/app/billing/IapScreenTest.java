/*
 * Drives the purchase screen through Robolectric with no Play Store present, checking that opening
 * it from any entry point never makes the user paid. It also checks that product details fill in
 * the plan prices, savings and trial text, and that the special-offer countdown works when network
 * time is unavailable. Each test resets the static preference singleton and gold flags first.
 * Prices arrive through answerPrices, which hands the billing listener details built here and then
 * runs the main looper so the posted UI updates land before the assertions.
 */
package app.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.jaldetor.camscan.R;
import com.jaldetor.camscan.ui.activity.IAPActivity;
import com.jaldetor.camscan.ui.activity.MyApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.filemenu.AppPrefs;

/** The purchase screen from the places that open it: unpaid here, prices from SkuDetails built by the test. */
@RunWith(RobolectricTestRunner.class)
public class IapScreenTest {

    @Before
    public void freshState() {
        // the preferences singleton and the gold flags are static: start each test from this application's own
        AppPrefs.instance = null;
        MyApplication.isgold = false;
        MyApplication.haspurchase = false;
    }

    /**
     * Builds a SkuDetails from the JSON the billing library parses, so the price text and micros
     * agree and a free trial appears only when one is given.
     */
    static SkuDetails sku(String id, String type, long micros, String trial) throws Exception {
        // Micros are millionths of the currency unit, so 4750000 becomes "$4.75"; the US locale
        // keeps the decimal point fixed whatever the test machine's locale is.
        String price = String.format(java.util.Locale.US, "$%.2f", micros / 1e6);
        return new SkuDetails("{\"productId\":\"" + id + "\",\"type\":\"" + type + "\",\"price\":\"" + price
                + "\",\"price_amount_micros\":" + micros + ",\"price_currency_code\":\"USD\",\"title\":\"t\""
                + (trial == null ? "" : ",\"freeTrialPeriod\":\"" + trial + "\"") + "}");
    }

    /** Details for all eleven products, answered as the billing library's SkuDetailsResponseListener. */
    static void answerPrices(IAPActivity activity, String yearTrial) throws Exception {
        // The order of the list follows the test's key numbers: entry 4 is the 15-dollar year plan
        // carrying the caller's trial, and entry 7 is the 7-dollar year plan with a three-day
        // trial.
        List<SkuDetails> list = new ArrayList<>();
        list.add(sku("ll_cs_grp1_lt_60s", "inapp", 60000000, null));
        list.add(sku("ll_cs_grp1_1y_s30", "subs", 30000000, null));
        list.add(sku("ll_cs_grp1_1m_s5", "subs", 5000000, null));
        list.add(sku("ll_cs_grp2_lt_40s", "inapp", 40000000, null));
        list.add(sku("ll_cs_grp2_1y_15s", "subs", 15000000, yearTrial));
        list.add(sku("ll_cs_grp2_1m_3s", "subs", 4750000, null));
        list.add(sku("ll_cs_grp1_lt_15s", "inapp", 15000000, null));
        list.add(sku("ll_cs_grp1_1y_s7", "subs", 7000000, "P3D"));
        list.add(sku("ll_cs_grp2_1m_1s", "subs", 1000000, null));
        list.add(sku("ll_cs_grp1_lt_10s", "inapp", 10000000, null));
        list.add(sku("ll_cs_grp1_lt_7s", "inapp", 7000000, null));
        BillingResult ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();
        // Calls the listener directly, as if the library had answered, because no real client
        // connects in these tests.
        new SkuDetailsListener(activity.purchaseManager.billing).onSkuDetailsResponse(ok, list);
        // The listener's screen updates are posted to the main looper, so the text views stay
        // empty until the looper is run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static IAPActivity open(Intent intent) {
        // setup() takes the activity through create, start, resume and visible, so its views and
        // purchase manager exist before the assertions.
        return Robolectric.buildActivity(IAPActivity.class, intent).setup().get();
    }

    @Test
    public void eachPlaceOpensTheScreenAndTheUserStaysUnpaid() {
        // The preferences are not reset inside the loop, so each opening adds to the same stored
        // visit count.
        for (int from = 0; from <= 8; from++) {
            Intent intent = new Intent().putExtra("fromwhich", from);
            IAPActivity activity = open(intent);
            assertEquals(from, activity.fromWhich);
            // no Play store: the client never connects, the refresh waits, nothing is bought
            assertFalse(activity.purchaseManager.billing.connected);
            // With billing never connected, the purchase refresh stays queued rather than running.
            assertTrue(activity.purchaseManager.pendingRefresh);
            activity.findViewById(R.id.upgrade_rl).performClick();
            assertNull(shadowOf(activity).getNextStartedActivity());
            assertFalse(MyApplication.isgold);
            assertFalse(activity.settings.prefs.getBoolean("premiumplan", false));
            // The count starts at zero for this test, so the opening with extra 0 stores 1 and the
            // one with extra 8 stores 9.
            assertEquals(from + 1, activity.settings.getBuyComeTimes());
        }
        IAPActivity activity = open(new Intent());
        Spanned terms = (Spanned) activity.termsTextView.getText();
        // The terms text is a Spanned whose first clickable span must cover exactly "Privacy
        // Policy"; clicking it must start a VIEW intent carrying a URI.
        ClickableSpan[] links = terms.getSpans(0, terms.length(), ClickableSpan.class);
        assertEquals("Privacy Policy", terms.subSequence(terms.getSpanStart(links[0]), terms.getSpanEnd(links[0])).toString());
        links[0].onClick(activity.termsTextView);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertNotNull(view.getData());
    }

    @Test
    public void pricesFillThePlansAndBuyWaitsForBilling() throws Exception {
        AppPrefs settings = AppPrefs.getInstance(org.robolectric.RuntimeEnvironment.getApplication());
        settings.setSaleType(1);   // plans shown, no sale running
        IAPActivity activity = open(new Intent().putExtra("fromwhich", 3));
        // "P14D" is an ISO 8601 duration of fourteen days, which the screen shows as "14 days
        // free" and as the 14-day trial line.
        answerPrices(activity, "P14D");

        assertEquals("$40.00", activity.lifetimePrice.getText().toString());
        assertEquals("$60.00", activity.lifetimeOldPrice.getText().toString());
        // The savings compare each plan with the entry it is shown against: 40 against 60 is a
        // third off (33%), 15 against 30 is 50%, and 4.75 against 5 is 5%.
        assertEquals("Save 33%", activity.lifetimeSave.getText().toString());
        assertEquals("$15.00", activity.yearPrice.getText().toString());
        assertEquals("Save 50%", activity.yearSave.getText().toString());
        assertEquals("14 days free", activity.yearTip.getText().toString());
        assertEquals("Save 5%", activity.monthSave.getText().toString());
        // The headline takes the largest of the three savings, 50%.
        assertEquals("Up to 50% off", activity.uptoOffTextView.getText().toString());
        assertEquals("14-day free trial. Cancel anytime.", activity.iapTipTextView.getText().toString());

        activity.findViewById(R.id.month_rl).performClick();
        assertTrue(activity.monthLayout.isSelected());
        activity.findViewById(R.id.upgrade_rl).performClick();
        // the flow waits for a connection that reports billing unavailable
        assertEquals(3, activity.purchaseManager.pendingPosition);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(MyApplication.isgold);
    }

    @Test
    public void specialOfferCountsDownWithoutNetworkTime() throws Exception {
        AppPrefs settings = AppPrefs.getInstance(org.robolectric.RuntimeEnvironment.getApplication());
        settings.setSaleType(1);
        IAPActivity activity = open(new Intent().putExtra("specialdeal", true));
        assertTrue(activity.specialOffer);
        // the network time fails (0) on its own thread; the sale window then starts from that time
        long end = System.currentTimeMillis() + 15000;
        // The network-time lookup runs on another thread, so the test polls for up to 15 seconds
        // and runs the main looper each time until the timer appears.
        while (activity.countDownTimer == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(activity.countDownTimer);
        assertEquals(0L, activity.currentTime);
        // With the network time at 0, the sale window ends 86400000 ms later, one day after that
        // time.
        assertEquals(86400000L, settings.getShowSaleTime());
        while (!activity.uptoOffTextView.getText().toString().contains(":") && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        activity.countDownTimer.cancel();
        // The timer is cancelled before the read, so the text stays at the first tick, one second
        // below 24:00:00.
        assertEquals("23:59:59", activity.uptoOffTextView.getText().toString());

        answerPrices(activity, null);
        // offer prices: the year plan shows key 7 and its trial (key 4, the plain year plan, has none)
        assertEquals("$7.00", activity.yearPrice.getText().toString());
        assertEquals("3-day free trial. Cancel anytime.", activity.iapTipTextView.getText().toString());
        // Three presses of the buy button still grant nothing, and the selected plan stays at 1.
        for (int i = 0; i < 3; i++) {
            activity.findViewById(R.id.upgrade_rl).performClick();
        }
        assertEquals(1, activity.selectedPlan);
        assertFalse(MyApplication.isgold);
    }
}
