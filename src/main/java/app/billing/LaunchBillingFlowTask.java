package app.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.billingclient.api.ProxyBillingActivity;
import com.android.billingclient.api.SkuDetails;

import app.util.AppUtils;

import d.b.a.a.BillingClient;
import d.b.a.a.BillingClientImpl;
import d.b.a.a.BillingFlowParams;
import d.b.a.a.BillingResult;
import d.b.a.a.k;
import d.b.a.a.q;
import d.b.a.a.v;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runnable that builds the buy request for a single SkuDetails and starts the billing screen
 * through ProxyBillingActivity.
 */
public final class LaunchBillingFlowTask implements Runnable {
    public final BillingManager manager;
    public final SkuDetails skuDetails;

    public LaunchBillingFlowTask(BillingManager manager, SkuDetails skuDetails) {
        this.manager = manager;
        this.skuDetails = skuDetails;
    }

    @Override
    public final void run() {
        BillingManager manager = this.manager;
        SkuDetails skuDetails = this.skuDetails;
        Objects.requireNonNull(manager);
        ArrayList<SkuDetails> detailsList = new ArrayList<>();
        detailsList.add(skuDetails);
        // The list always holds exactly one entry here, so the checks for an empty list and for
        // several items never fire; only the null check can throw.
        if (detailsList.isEmpty()) {
            throw new IllegalArgumentException("SkuDetails must be provided.");
        }
        int count = detailsList.size();
        for (int index = 0; index < count; index++) {
            if (detailsList.get(index) == null) {
                throw new IllegalArgumentException("SKU cannot be null.");
            }
        }
        if (detailsList.size() > 1) {
            SkuDetails firstDetails = detailsList.get(0);
            String firstType = firstDetails.getType();
            int typeCount = detailsList.size();
            for (int index = 0; index < typeCount; index++) {
                SkuDetails other = detailsList.get(index);
                // Items whose type is "play_pass_subs" are exempt from the same-type and
                // same-package rules.
                if (!firstType.equals("play_pass_subs") && !other.getType().equals("play_pass_subs")
                        && !firstType.equals(other.getType())) {
                    throw new IllegalArgumentException("SKUs should have the same type.");
                }
            }
            String firstPackage = firstDetails.d();
            int packageCount = detailsList.size();
            for (int index = 0; index < packageCount; index++) {
                SkuDetails other = detailsList.get(index);
                if (!firstType.equals("play_pass_subs") && !other.getType().equals("play_pass_subs")
                        && !firstPackage.equals(other.d())) {
                    throw new IllegalArgumentException("All SKUs must have the same package name.");
                }
            }
        }
        BillingFlowParams params = new BillingFlowParams();
        // A non-empty SKU package name counts as an extra param, so launching then needs
        // clientImpl.j.
        params.a = !detailsList.get(0).d().isEmpty();
        params.b = null;
        params.d = null;
        params.c = null;
        params.e = 0;
        params.f = detailsList;
        params.g = false;
        BillingClient client = manager.billingClient;
        Activity activity = (Activity) manager.context;
        BillingClientImpl clientImpl = (BillingClientImpl) client;
        if (!clientImpl.isReady()) {
            // Failures are reported through clientImpl.c rather than returned; run itself never
            // returns a result.
            clientImpl.c(k.l);
        } else {
            ArrayList<SkuDetails> skuList = new ArrayList<>();
            skuList.addAll(params.f);
            SkuDetails details = skuList.get(0);
            String skuType = details.getType();
            // Subscriptions need the client's subscription support flag h.
            if (skuType.equals("subs") && !clientImpl.h) {
                d.f.b.b.k.n.a_2.f("BillingClient", "Current client doesn't support subscriptions.");
                clientImpl.c(k.n);
            } else if ((params.g || params.b != null || params.d != null || params.e != 0 || params.a)
                    && !clientImpl.j) {
                d.f.b.b.k.n.a_2.f("BillingClient", "Current client doesn't support extra params for buy intent.");
                clientImpl.c(k.g);
            } else if (skuList.size() > 1 && !clientImpl.o) {
                d.f.b.b.k.n.a_2.f("BillingClient", "Current client doesn't support multi-item purchases.");
                clientImpl.c(k.o);
            } else {
                // Builds a comma-separated SKU list for logging, e.g. two items give "a, b".
                String skuDescription = "";
                for (int index = 0; index < skuList.size(); index++) {
                    String prefix = String.valueOf(skuDescription);
                    String item = String.valueOf(skuList.get(index));
                    skuDescription = AppUtils.appendAll(new StringBuilder(prefix.length() + item.length()), prefix, item);
                    if (index < skuList.size() - 1) {
                        skuDescription = String.valueOf(skuDescription).concat(", ");
                    }
                }
                int descriptionLength = String.valueOf(skuDescription).length();
                int typeLength = skuType.length();
                // The builder capacity of length plus 41 is only a size hint; the text is the same
                // for any value.
                d.f.b.b.k.n.a_2.e("BillingClient",
                        AppUtils.appendAll(new StringBuilder(descriptionLength + 41 + typeLength),
                        "Constructing buy intent for ", skuDescription, ", item type: ", skuType));
                Future<?> future;
                // When clientImpl.j is set the extended request with an extra-params bundle is
                // used, otherwise the plain request q.
                if (clientImpl.j) {
                    boolean supportsApi9 = clientImpl.k_2;
                    boolean pendingPurchasesEnabled = clientImpl.p;
                    Bundle extraParams = AppUtils.bundleOf("playBillingLibraryVersion", clientImpl.b);
                    int prorationMode = params.e;
                    if (prorationMode != 0) {
                        extraParams.putInt("prorationMode", prorationMode);
                    }
                    if (!TextUtils.isEmpty(params.b)) {
                        extraParams.putString("accountId", params.b);
                    }
                    if (!TextUtils.isEmpty(params.d)) {
                        extraParams.putString("obfuscatedProfileId", params.d);
                    }
                    if (params.g) {
                        extraParams.putBoolean("vr", true);
                    }
                    if (!TextUtils.isEmpty(null)) {
                        extraParams.putStringArrayList("skusToReplace", new ArrayList<>(Arrays.asList(new String[]{null})));
                    }
                    if (!TextUtils.isEmpty(params.c)) {
                        extraParams.putString("oldSkuPurchaseToken", params.c);
                    }
                    if (!TextUtils.isEmpty(null)) {
                        extraParams.putString("oldSkuPurchaseId", null);
                    }
                    if (!TextUtils.isEmpty(null)) {
                        extraParams.putString("paymentsPurchaseParams", null);
                    }
                    // Pending purchases are announced only when both k_2 and p are set on the
                    // client.
                    if (supportsApi9 && pendingPurchasesEnabled) {
                        extraParams.putBoolean("enablePendingPurchases", true);
                    }
                    ArrayList<String> detailsTokens = new ArrayList<>();
                    ArrayList<String> offerIdTokens = new ArrayList<>();
                    ArrayList<String> offerIds = new ArrayList<>();
                    ArrayList<Integer> offerTypes = new ArrayList<>();
                    ArrayList<String> serializedDocids = new ArrayList<>();
                    int skuCount = skuList.size();
                    boolean hasOfferIdTokens = false;
                    boolean hasOfferIds = false;
                    boolean hasOfferTypes = false;
                    boolean hasSerializedDocids = false;
                    // Each per-SKU list gets one entry per item, even when empty, so positions
                    // line up with skuList.
                    for (int index = 0; index < skuCount; index++) {
                        SkuDetails item = skuList.get(index);
                        if (!item.b.optString("skuDetailsToken").isEmpty()) {
                            detailsTokens.add(item.b.optString("skuDetailsToken"));
                        }
                        String originalJson = item.a;
                        String offerIdToken = "";
                        try {
                            offerIdToken = new JSONObject(originalJson).optString("offer_id_token");
                        } catch (JSONException e1) {}
                        String offerId = item.b.optString("offer_id");
                        int offerType = item.b.optInt("offer_type");
                        String serializedDocid = item.b.optString("serializedDocid");
                        offerIdTokens.add(offerIdToken);
                        hasOfferIdTokens |= !TextUtils.isEmpty(offerIdToken);
                        offerIds.add(offerId);
                        hasOfferIds |= !TextUtils.isEmpty(offerId);
                        offerTypes.add(Integer.valueOf(offerType));
                        hasOfferTypes |= offerType != 0;
                        hasSerializedDocids |= !TextUtils.isEmpty(serializedDocid);
                        serializedDocids.add(serializedDocid);
                    }
                    if (!detailsTokens.isEmpty()) {
                        extraParams.putStringArrayList("skuDetailsTokens", detailsTokens);
                    }
                    // Offer tokens need client flag m; without it the launch ends with k.h and
                    // nothing is sent.
                    if (hasOfferIdTokens) {
                        if (!clientImpl.m) {
                            clientImpl.c(k.h);
                            return;
                        }
                        extraParams.putStringArrayList("SKU_OFFER_ID_TOKEN_LIST", offerIdTokens);
                    }
                    if (hasOfferIds) {
                        extraParams.putStringArrayList("SKU_OFFER_ID_LIST", offerIds);
                    }
                    if (hasOfferTypes) {
                        extraParams.putIntegerArrayList("SKU_OFFER_TYPE_LIST", offerTypes);
                    }
                    if (hasSerializedDocids) {
                        extraParams.putStringArrayList("SKU_SERIALIZED_DOCID_LIST", serializedDocids);
                    }
                    boolean hasSkuPackageName;
                    if (!TextUtils.isEmpty(details.d())) {
                        extraParams.putString("skuPackageName", details.d());
                        hasSkuPackageName = true;
                    } else {
                        hasSkuPackageName = false;
                    }
                    if (!TextUtils.isEmpty(null)) {
                        extraParams.putString("accountName", null);
                    }
                    // The first SKU is sent as the main item; the remaining ones go in
                    // additionalSkus with matching types.
                    if (skuList.size() > 1) {
                        ArrayList<String> additionalSkus = new ArrayList<>(skuList.size() - 1);
                        ArrayList<String> additionalSkuTypes = new ArrayList<>(skuList.size() - 1);
                        for (int index = 1; index < skuList.size(); index++) {
                            additionalSkus.add(skuList.get(index).getSku());
                            additionalSkuTypes.add(skuList.get(index).getType());
                        }
                        extraParams.putStringArrayList("additionalSkus", additionalSkus);
                        extraParams.putStringArrayList("additionalSkuTypes", additionalSkuTypes);
                    }
                    // Forwards a proxy package given in the launching activity's intent, with its
                    // version name or "package not found".
                    if (!TextUtils.isEmpty(activity.getIntent().getStringExtra("PROXY_PACKAGE"))) {
                        String proxyPackage = activity.getIntent().getStringExtra("PROXY_PACKAGE");
                        extraParams.putString("proxyPackage", proxyPackage);
                        try {
                            extraParams.putString("proxyPackageVersion",
                                    clientImpl.e.getPackageManager().getPackageInfo(proxyPackage, 0).versionName);
                        } catch (PackageManager.NameNotFoundException e1) {
                            extraParams.putString("proxyPackageVersion", "package not found");
                        }
                    }
                    // Picks the request version: 15 needs flag n and a SKU package name, 9 needs
                    // k_2, otherwise 7 with the vr param and 6 without.
                    int apiVersion;
                    if (clientImpl.n && hasSkuPackageName) {
                        apiVersion = 15;
                    } else if (clientImpl.k_2) {
                        apiVersion = 9;
                    } else {
                        apiVersion = params.g ? 7 : 6;
                    }
                    future = clientImpl.e(new v(clientImpl, apiVersion, details, skuType, params, extraParams), 5000L, null, clientImpl.c);
                } else {
                    future = clientImpl.e(new q(clientImpl, details, skuType), 5000L, null, clientImpl.c);
                }
                try {
                    // Waits up to 5000 ms on the calling thread, so this should not run on the UI
                    // thread.
                    Bundle responseBundle = (Bundle) future.get(5000L, TimeUnit.MILLISECONDS);
                    int responseCode = d.f.b.b.k.n.a_2.a(responseBundle, "BillingClient");
                    d.f.b.b.k.n.a_2.d(responseBundle, "BillingClient");
                    // A nonzero response code is passed on as a BillingResult and no activity is
                    // started.
                    if (responseCode != 0) {
                        d.f.b.b.k.n.a_2.f("BillingClient",
                                new StringBuilder(52).append("Unable to buy item, Error response code: ").append(responseCode)
                                .toString());
                        BillingResult errorResult = new BillingResult();
                        errorResult.a = responseCode;
                        clientImpl.c(errorResult);
                        return;
                    }
                    // The pending buy intent from the response is handed to ProxyBillingActivity,
                    // which starts the purchase screen.
                    Intent intent = new Intent(activity, ProxyBillingActivity.class);
                    intent.putExtra("BUY_INTENT", (PendingIntent) responseBundle.getParcelable("BUY_INTENT"));
                    activity.startActivity(intent);
                } catch (TimeoutException | CancellationException e) {
                    d.f.b.b.k.n.a_2.f("BillingClient",
                            new StringBuilder(String.valueOf(skuDescription).length() + 68)
                            .append("Time out while launching billing flow: ; for sku: ")
                            .append(skuDescription).append("; try to reconnect").toString());
                    clientImpl.c(k.m);
                    return;
                } catch (Exception e) {
                    d.f.b.b.k.n.a_2.f("BillingClient",
                            new StringBuilder(String.valueOf(skuDescription).length() + 69)
                            .append("Exception while launching billing flow: ; for sku: ").append(skuDescription)
                            .append("; try to reconnect").toString());
                    clientImpl.c(k.l);
                    return;
                }
                BillingResult okResult = k.k;
            }
        }
    }
}
