/*
 * Turns a purchase reported by the billing library into the app's premium state. If the first SKU
 * is one of five listed IDs, the purchase is handled at once as a lifetime grant: preferences and
 * flags are set and the listener is notified. When the manager's isTrialExpired flag is set, a
 * PurchaseInfo record is also uploaded and analytics events are logged. Any other SKU is treated
 * as a subscription: preferences and premium flags are set first, then a background thread posts
 * the token to a verification server and reads an expiry time from its JSON reply. That expiry
 * either revokes premium or is stored, uploaded and logged. All state is shared through the
 * PurchaseManager fields, its settings preferences and static MyApplication flags.
 */
package app.billing;

import android.os.Bundle;

import com.android.billingclient.api.Purchase;
import com.jaldetor.camscan.ui.activity.IAPActivity;
import com.jaldetor.camscan.ui.activity.MyApplication;
import com.jaldetor.model.beans.PurchaseInfo;

import app.util.ImageUtils;
import app.purchase.PurchaseUploader;
import app.purchase.SyncType;
import app.util.AppUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Implemented as a Runnable so the caller chooses the thread for the synchronous part. The server
 * check in the subscription branch always starts a thread of its own, so run returns before
 * verification finishes.
 */
public class PurchaseVerifier implements Runnable {
    /**
     * Shared manager whose settings, flags, date formats, listener, analytics and lastCheckTime
     * are read and written by run. It must be non-null, with its settings preferences available,
     * before run is called.
     */
    public final PurchaseManager manager;
    /**
     * Purchase being verified. Only its token, its first SKU and its purchase time are read.
     */
    public final Purchase purchase;

    /**
     * Only stores both references; all work happens in run.
     */
    public PurchaseVerifier(PurchaseManager manager, Purchase purchase) {
        this.manager = manager;
        this.purchase = purchase;
    }

    /**
     * Everything branches on the SKU at index 0, so a purchase carrying several SKUs is judged by
     * its first one alone.
     */
    @Override
    public void run() {
        // A token that the server check earlier stored under expiredpurchasetoken does not set
        // haspurchase here. Any other token marks the app as having a purchase before the SKU is
        // examined.
        if (!purchase.getPurchaseToken().equals(manager.settings.prefs.getString("expiredpurchasetoken", "")))
            MyApplication.haspurchase = true;

        // These five IDs take the lifetime path, with no server call. Every other SKU falls to the
        // subscription branch in the else part.
        if (purchase.getSkus().get(0).equals("ll_cs_grp1_lt_60s") ||
                purchase.getSkus().get(0).equals("ll_cs_grp2_lt_40s")
                || purchase.getSkus().get(0).equals("ll_cs_grp1_lt_15s")
                || purchase.getSkus().get(0).equals("ll_cs_grp1_lt_10s")
                || purchase.getSkus().get(0).equals("ll_cs_grp1_lt_7s")) {
            manager.isLoading = true;
            manager.isRestored = true;

            // Records the lifetime grant in preferences next to the premium plan flag set below.
            AppUtils.putBoolean(manager.settings.prefs, "lifetime", true);

            manager.settings.setPremiumPlan(true);
            MyApplication.isgold = true;
            // Called with true here and on a future subscription expiry, and with false when an
            // expired, non-renewing subscription is revoked.
            PurchaseManager.trackPurchaseOnce(manager, true);

            // Despite its name, expiredtime holds the purchase time in epoch milliseconds. It is
            // the value saved as subscribeAt and the start point for the period end computed
            // below.
            long expiredtime = purchase.getPurchaseTime();

            // The same three keys (purchaseToken, subscriptionID, subscribeAt) are written by the
            // subscription branch, so both paths leave preferences in the same shape.
            AppUtils.putString(manager.settings.prefs, "purchaseToken", purchase.getPurchaseToken());
            AppUtils.putString(manager.settings.prefs, "subscriptionID", purchase.getSkus().get(0));
            AppUtils.putString(manager.settings.prefs, "subscribeAt", manager.compactDateFormat.format(expiredtime));

            // Trial-related settings are reset only when the manager reports the trial as expired.
            // The subscription branch runs the same reset and also zeroes expirationtime.
            if (manager.isTrialExpired) {
                manager.settings.setAllocrTimes(-1);
                manager.settings.setOcrTimes(0);
                manager.settings.setPeriodTime("");
                manager.settings.setHaveTrial(false);
            }

            // The listener is cast to IAPActivity, so when it is set it must be an IAPActivity or
            // the cast throws ClassCastException.
            if (manager.listener != null) ((IAPActivity) manager.listener).onPurchaseSuccess();
            // The upload and all analytics below run only under isTrialExpired; otherwise this
            // branch ends after updating local state and notifying the listener.
            if(manager.isTrialExpired){
                PurchaseUploader purchaseUploader = new PurchaseUploader(manager.activity);
                PurchaseInfo purchaseInfo = new PurchaseInfo();

                purchaseInfo.setIsRelease(0);
                // The update time comes from manager.lastCheckTime as it stands. Unlike the
                // subscription thread, this path does not fetch server time first.
                purchaseInfo.setLastUpdateTime(manager.compactDateFormat.format(new Date(manager.lastCheckTime)));
                purchaseInfo.setOcrtimes(0);
                purchaseInfo.setPurchaseToken(purchase.getPurchaseToken());
                purchaseInfo.setSubscribeAt(manager.compactDateFormat.format(expiredtime));
                purchaseInfo.setSubscriptionId(purchase.getSkus().get(0));
                purchaseInfo.setIslifetime(true);

                // In test mode the period ends 5 minutes after purchase; otherwise it ends one
                // calendar month later, computed in UTC. Calendar.add clamps the day, so a
                // purchase on the 31st followed by a 30-day month ends on the 30th.
                if(MyApplication.istestocr){
                    GregorianCalendar c = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
                    c.setTimeInMillis(expiredtime);
                    c.add(Calendar.MINUTE, 5);
                    purchaseInfo.setPeriodTime(manager.compactDateFormat.format(c.getTimeInMillis()));
                    purchaseInfo.setHavetrial(false);
                }
                else {
                    GregorianCalendar c = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
                    c.setTimeInMillis(expiredtime);
                    c.add(Calendar.MONTH, 1); //1 month
                    purchaseInfo.setPeriodTime(manager.compactDateFormat.format(c.getTimeInMillis()));
                    purchaseInfo.setHavetrial(false);
                }
                // Settings get the same period time and trial flag as the record being uploaded,
                // so the stored values and the uploaded values agree.
                manager.settings.setPeriodTime(purchaseInfo.getPeriodTime());
                manager.settings.setHaveTrial(purchaseInfo.isHavetrial());
                // The record is handed to the uploader through a field, so it is assigned before
                // startSync is called.
                purchaseUploader.purchaseinfo = purchaseInfo;
                purchaseUploader.startSync(SyncType.UPLOAD_PURCHASEINFO);

                // pendingPosition values 0 to 8 map to a feature key. Any other value leaves the
                // bundle without a key, and the event is still logged.
                Bundle para = new Bundle();
                switch (manager.pendingPosition) {
                    case 0:
                        para.putString("key", "UnlimitedScan");
                        break;
                    case 1:
                        para.putString("key", "AllShare");
                        break;
                    case 2:
                        para.putString("key", "CloudOCR");
                        break;
                    case 3:
                        para.putString("key", "Signature");
                        break;
                    case 4:
                        para.putString("key", "PDFPassword");
                        break;
                    case 5:
                        para.putString("key", "PDFAntithift");
                        break;
                    case 6:
                        para.putString("key", "Noads");
                        break;
                    case 7:
                        para.putString("key", "mainads");
                        break;
                    case 8:
                        para.putString("key", "specialoffer");
                        break;
                }
                // The event name depends on whether the sale is shown: lifetimelimit when it is,
                // lifetime otherwise.
                if(manager.settings.isShowSale()){
                    manager.analytics.logEvent("lifetimelimit", para);
                }
                else{
                    manager.analytics.logEvent("lifetime", para);
                }

                // The key is built from the buy-come count, then new or old, then limit when the
                // sale is shown. For example, a count of 3 for a new user during the sale gives
                // 3newlimit.
                Bundle para1 = new Bundle();
                String type = "";
                type += manager.settings.getBuyComeTimes();
                if(manager.settings.isNewUser()){
                    type += "new";
                }
                else{
                    type += "old";
                }
                if(manager.settings.isShowSale()){
                    type += "limit";
                }
                para1.putString("key", type);
                manager.analytics.logEvent("iapcometimes", para1);


                // A second iapcometimes event is logged with key in48hour once install days reach
                // 2. The subscription path logs after48hour under the same condition.
                if(manager.settings.getInstallDays(manager.activity)>=2){
                    Bundle para2 = AppUtils.bundleOf("key", "in48hour");
                    manager.analytics.logEvent("iapcometimes", para2);
                }
            }
        } else {
            // Subscription path. Premium is granted up front unless the token is recorded as
            // expired, and only the server check below can take it back.
            manager.isConnected = true;
            manager.isPurchasing = true;

            if (manager.isTrialExpired) {
                // expirationtime is zeroed here and set again only when the server returns an
                // expiry later than lastCheckTime.
                manager.settings.prefs.edit().putLong("expirationtime", 0l).commit();
                manager.settings.setAllocrTimes(-1);
                manager.settings.setOcrTimes(0);
                manager.settings.setPeriodTime("");
                manager.settings.setHaveTrial(false);
            }
            // Again holds the purchase time, not an expiry. It is final so the anonymous thread
            // can read it.
            final long expiredtime = purchase.getPurchaseTime();
            AppUtils.putString(manager.settings.prefs, "purchaseToken", purchase.getPurchaseToken());
            AppUtils.putString(manager.settings.prefs, "subscriptionID", purchase.getSkus().get(0));
            AppUtils.putString(manager.settings.prefs, "subscribeAt", manager.compactDateFormat.format(expiredtime));
            // A token recorded as expired gets no premium flags or listener callback here. It can
            // still regain them below if the server reports a future expiry, which also clears the
            // record.
            if (!purchase.getPurchaseToken().equals(manager.settings.prefs.getString("expiredpurchasetoken", ""))) {
                MyApplication.haspurchase = true;
                manager.settings.setPremiumPlan(true);
                MyApplication.isgold = true;
                if (manager.listener != null) ((IAPActivity) manager.listener).onPurchaseSuccess();
            }


            // Network access and parsing run on a new thread so run does not block. This thread
            // writes manager fields, preferences and static flags while other code may be reading
            // them.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // A lastCheckTime of 0 means there is no reference time yet, so server time is
                    // fetched. If that still yields 0, the whole check is skipped and the premium
                    // state set above stays.
                    if (manager.lastCheckTime == 0) {
                        manager.lastCheckTime = ImageUtils.getServerTime();
                    }
                    if (manager.lastCheckTime != 0) {
                        String purchaseToken = purchase.getPurchaseToken();
                        // 500 when the server answered with a server error, else 0
                        int responseCode = 0;
                        boolean success = false;
                        String line = null;
                        HttpURLConnection urlconn = null;
                        InputStream in = null;
                        BufferedReader reader = null;
                        // The form body carries the package name, the first SKU and the token,
                        // appended as they are. purchasetype is always subs and platform is always
                        // gcm.
                        String params = "packageName=com.example.docapp&subscriptionId=";
                        params += purchase.getSkus().get(0);
                        params += "&purchasetoken=";
                        params += purchaseToken;
                        params += "&purchasetype=";
                        params += "subs";
                        params += "&platform=";
                        params += "gcm";
                        try {
                            URL getpurchaseurl = new URL("https://purchase-api.example/getpurchase");
                            urlconn = (HttpURLConnection) getpurchaseurl.openConnection();
                            // Both timeouts are 30 seconds. The body is written and the stream
                            // closed before getResponseCode reads the reply.
                            urlconn.setConnectTimeout(30000);
                            urlconn.setReadTimeout(30000);
                            urlconn.setRequestMethod("POST"); // Post 传递数据
                            urlconn.setRequestProperty("accept", "*/*");
                            urlconn.setRequestProperty("connection", "Keep-Alive");
                            urlconn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                            urlconn.setDoOutput(true);
                            urlconn.setDoInput(true);
                            DataOutputStream out1 = new DataOutputStream(urlconn.getOutputStream());
                            out1.write(params.getBytes());
                            out1.flush();
                            out1.close();
                            // Only status 200 leads to reading the body. Any other status throws
                            // to the catch below and leaves success false; a status of 500 or
                            // above first sets responseCode to 500 so that case can be told apart.
                            if (urlconn.getResponseCode() == 200) {
                                in = urlconn.getInputStream();
                            } else {
                                if (urlconn.getResponseCode() >= 500) {
                                    responseCode = 500;
                                }
                                throw new RuntimeException(" responseCode is not 200 ... ");
                            }
                            // Lines are joined without separators, so the JSON reaches the parser
                            // as one string.
                            reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                            StringBuffer bs2 = new StringBuffer();
                            String len;
                            while ((len = reader.readLine()) != null) {
                                bs2.append(len);
                            }
                            success = true;
                            line = bs2.toString();
                        } catch (MalformedURLException e) {
                            // Each failure, including the thrown non-200 case, is only printed.
                            // Control continues with success false.
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            // The input stream and reader are closed whether or not reading
                            // succeeded.
                            if (in != null) {
                                try {
                                    in.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            if (reader != null) {
                                try {
                                    reader.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }

                            urlconn.disconnect();
                        }

                        // 1 when a valid expiry time was received
                        int result;
                        boolean autoRenewing;
                        String expiryDate = null;
                        // result is 1 when a valid expiry was received, 5 after a server error and
                        // 0 otherwise. Only 1 is acted on below, so 0 and 5 both leave the premium
                        // state set before the thread unchanged.
                        if (success) {
                            com.alibaba.fastjson.JSONObject jsonObject = com.alibaba.fastjson.JSON.parseObject(line);
                            // A successful reply without expirytime yields result 0 with
                            // autoRenewing false.
                            String expirtime = (String) jsonObject.get("expirytime");
                            if (expirtime != null) {
                                autoRenewing = (Boolean) jsonObject.get("autoRenewing");
                                // expirytime arrives as epoch milliseconds in a string and is
                                // formatted in UTC as yyyy-MM-dd HH:mm:ss. It is later parsed back
                                // with manager.isoDateFormat, and if that format rejects this text
                                // the ParseException skips all updates.
                                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                                expiryDate = format.format(Long.valueOf(Long.parseLong(expirtime)));
                                String autoResumeTime = (String) jsonObject.get("autoResumeTimeMillis");
                                if (jsonObject.containsKey("paymentState")) {
                                    Integer paymentState = com.alibaba.fastjson.util.TypeUtils.castToInt(jsonObject.get("paymentState"));
                                    if (paymentState != null) {
                                        paymentState.intValue();
                                    }
                                }
                                result = 1;
                            } else {
                                result = 0;
                                autoRenewing = false;
                            }
                        } else {
                            if (responseCode == 500) {
                                result = 5;
                            } else {
                                result = 0;
                            }
                            autoRenewing = false;
                        }

                        // From here on, lastCheckTime is the clock used to decide whether the
                        // subscription has lapsed.
                        if (result == 1) {
                            Date date = new Date();
                            try {
                                date = manager.isoDateFormat.parse(expiryDate);
                                // An expiry at or before lastCheckTime counts as lapsed, so an
                                // expiry exactly equal to it is already expired. Premium is
                                // revoked only if the subscription is not auto-renewing and no
                                // lifetime grant is recorded.
                                if (date.getTime() <= manager.lastCheckTime) {
                                    if (!autoRenewing && !manager.settings.isLifetime()) {
                                        manager.settings.setPremiumPlan(false);
                                        MyApplication.isgold = false;
                                        MyApplication.haspurchase = false;
                                        PurchaseManager.trackPurchaseOnce(manager, false);
                                    }
                                    // Recording the token makes the check at the top of run
                                    // withhold haspurchase and premium for this purchase next
                                    // time. The early return skips the upload and the events.
                                    manager.settings.prefs.edit().putString("expiredpurchasetoken", purchase.getPurchaseToken()).commit();
                                    return;
                                }
                                // Future expiry: store it in milliseconds, report the purchase and
                                // notify the listener. Clearing expiredpurchasetoken lets later
                                // runs grant premium for this token again.
                                manager.settings.prefs.edit().putLong("expirationtime", date.getTime()).commit();
                                PurchaseManager.trackPurchaseOnce(manager, true);
                                if (manager.listener != null) {
                                    ((IAPActivity) manager.listener).onPurchaseSuccess();
                                }
                                manager.settings.prefs.edit().putString("expiredpurchasetoken", "").commit();
                                // As in the lifetime branch, the upload and the analytics run only
                                // when isTrialExpired is set.
                                if (manager.isTrialExpired) {
                                    PurchaseUploader purchaseUploader = new PurchaseUploader(manager.activity);
                                    PurchaseInfo purchaseInfo = new PurchaseInfo();

                                    // Unlike the lifetime record, this one carries a due date
                                    // equal to the server expiry and has islifetime false.
                                    purchaseInfo.setDueDate(manager.compactDateFormat.format(date));
                                    purchaseInfo.setIsRelease(0);
                                    purchaseInfo.setLastUpdateTime(manager.compactDateFormat.format(new Date(manager.lastCheckTime)));
                                    purchaseInfo.setOcrtimes(0);
                                    purchaseInfo.setPurchaseToken(purchase.getPurchaseToken());
                                    purchaseInfo.setSubscribeAt(manager.compactDateFormat.format(expiredtime));
                                    purchaseInfo.setSubscriptionId(purchase.getSkus().get(0));
                                    purchaseInfo.setIslifetime(false);
                                    // The three listed SKUs take the period end straight from the
                                    // server expiry without setting havetrial. Other SKUs compare
                                    // the expiry with the purchase time to decide whether a trial
                                    // is running.
                                    if (!purchase.getSkus().get(0).equals("ll_cs_grp1_1m_s5")
                                            && !purchase.getSkus().get(0).equals("ll_cs_grp2_1m_3s")
                                            && !purchase.getSkus().get(0).equals("ll_cs_grp2_1m_1s")) {
                                        // Test mode uses a 10-minute gap and a 5-minute period.
                                        // Otherwise, for a purchase at time T: an expiry at T plus
                                        // 3 days gives a gap of 259200000 ms, below 864000000, so
                                        // it is a trial whose period ends at the expiry. An expiry
                                        // at T plus 30 days gives no trial and a period ending one
                                        // calendar month after T.
                                        if (MyApplication.istestocr) {
                                            // less than 10 minutes between purchase and expiry
                                            if (date.getTime() - expiredtime < 600000L) {
                                                purchaseInfo.setHavetrial(true);
                                                purchaseInfo.setPeriodTime(manager.compactDateFormat.format(date));
                                            } else {
                                                GregorianCalendar c = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
                                                c.setTimeInMillis(expiredtime);
                                                c.add(Calendar.MINUTE, 5);
                                                purchaseInfo.setPeriodTime(manager.compactDateFormat.format(c.getTimeInMillis()));
                                                purchaseInfo.setHavetrial(false);
                                            }
                                        } else if (date.getTime() - expiredtime < 864000000L) { // less than 10 days
                                            purchaseInfo.setHavetrial(true);
                                            purchaseInfo.setPeriodTime(manager.compactDateFormat.format(date));
                                        } else {
                                            GregorianCalendar c = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
                                            c.setTimeInMillis(expiredtime);
                                            c.add(Calendar.MONTH, 1); //1 month
                                            purchaseInfo.setPeriodTime(manager.compactDateFormat.format(c.getTimeInMillis()));
                                            purchaseInfo.setHavetrial(false);
                                        }
                                    } else {
                                        purchaseInfo.setPeriodTime(manager.compactDateFormat.format(date));
                                    }
                                    // Settings mirror the record's period time and trial flag
                                    // before the upload, matching the lifetime branch.
                                    manager.settings.setPeriodTime(purchaseInfo.getPeriodTime());
                                    manager.settings.setHaveTrial(purchaseInfo.isHavetrial());
                                    purchaseUploader.purchaseinfo = purchaseInfo;
                                    purchaseUploader.startSync(SyncType.UPLOAD_PURCHASEINFO);

                                    Bundle para = new Bundle();
                                    // Same position-to-key mapping as the lifetime branch. An
                                    // unmatched position still logs the event with no key.
                                    switch (manager.pendingPosition) {
                                        case 0:
                                            para.putString("key", "UnlimitedScan");
                                            break;
                                        case 1:
                                            para.putString("key", "AllShare");
                                            break;
                                        case 2:
                                            para.putString("key", "CloudOCR");
                                            break;
                                        case 3:
                                            para.putString("key", "Signature");
                                            break;
                                        case 4:
                                            para.putString("key", "PDFPassword");
                                            break;
                                        case 5:
                                            para.putString("key", "PDFAntithift");
                                            break;
                                        case 6:
                                            para.putString("key", "Noads");
                                            break;
                                        case 7:
                                            para.putString("key", "mainads");
                                            break;
                                        case 8:
                                            para.putString("key", "specialoffer");
                                            break;
                                    }
                                    // Subscription events use subscriptionlimit during a sale and
                                    // subscription otherwise.
                                    if (manager.settings.isShowSale()) {
                                        manager.analytics.logEvent("subscriptionlimit", para);
                                    } else {
                                        manager.analytics.logEvent("subscription", para);
                                    }

                                    // Built the same way as in the lifetime branch. For example, a
                                    // count of 2 for an old user with no sale gives 2old.
                                    Bundle para1 = new Bundle();
                                    String type = "";
                                    type += manager.settings.getBuyComeTimes();
                                    if (manager.settings.isNewUser()) {
                                        type += "new";
                                    } else {
                                        type += "old";
                                    }
                                    if (manager.settings.isShowSale()) {
                                        type += "limit";
                                    }
                                    para1.putString("key", type);
                                    manager.analytics.logEvent("iapcometimes", para1);

                                    // Logged once install days reach 2, under the key after48hour
                                    // rather than the lifetime branch's in48hour.
                                    if (manager.settings.getInstallDays(manager.activity) >= 2) {
                                        Bundle para2 = new Bundle();
                                        para2.putString("key", "after48hour");
                                        manager.analytics.logEvent("iapcometimes", para2);
                                    }
                                }
                            } catch (ParseException e) {
                                // A parse failure skips every update in this block. Premium flags
                                // set before the thread started stay as they were.
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }).start();


        }
    }
}
