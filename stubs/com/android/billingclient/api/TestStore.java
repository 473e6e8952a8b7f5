// Stand-in for the Play Billing library 4.x and the store app behind it (an in-memory store); see README.
package com.android.billingclient.api;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The in-memory store: the products it offers and the purchases the user owns. It answers unpaid:
 * a launched flow waits, and only a test's own call to endFlow pays, leaves pending or cancels it.
 */
public final class TestStore {
    public enum Outcome { PAID, PENDING, CANCELLED }

    private static final Map<String, SkuDetails> offers = new LinkedHashMap<>();
    private static final Map<String, JSONObject> owned = new LinkedHashMap<>();
    private static BillingClient flowClient;
    private static BillingFlowParams flowParams;
    private static int orders;

    private TestStore() {
    }

    public static synchronized void reset() {
        offers.clear();
        owned.clear();
        flowClient = null;
        flowParams = null;
    }

    public static synchronized void offer(String sku, String type, String title, long priceAmountMicros) {
        try {
            JSONObject json = new JSONObject().put("productId", sku).put("type", type)
                    .put("title", title).put("description", title)
                    .put("price", String.format(Locale.US, "$%.2f", priceAmountMicros / 1e6))
                    .put("price_amount_micros", priceAmountMicros).put("price_currency_code", "USD");
            offers.put(sku, new SkuDetails(json.toString()));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Everything the user owns, of both types. */
    public static synchronized List<Purchase> owned() {
        return owned(null);
    }

    /** Ends the waiting flow and tells the app's PurchasesUpdatedListener, as the store would. */
    public static void endFlow(Outcome outcome) {
        BillingClient client;
        List<Purchase> purchases;
        synchronized (TestStore.class) {
            if (flowClient == null) {
                throw new IllegalStateException("No purchase flow is waiting");
            }
            client = flowClient;
            flowClient = null;
            purchases = outcome == Outcome.CANCELLED ? null : Collections.singletonList(buy(outcome));
        }
        client.purchasesUpdated(purchases == null
                ? BillingResult.of(BillingClient.BillingResponseCode.USER_CANCELED, "User canceled")
                : ok(), purchases);
    }

    private static Purchase buy(Outcome outcome) {
        SkuDetails details = flowParams.skuDetails;
        try {
            // Unacknowledged purchases stay owned here indefinitely, whereas Google Play refunds
            // those not acknowledged within three days.
            JSONObject json = new JSONObject().put("orderId", "GPA." + (++orders))
                    .put("productIds", new JSONArray().put(details.getSku())).put("type", details.getType())
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", outcome == Outcome.PAID ? Purchase.PurchaseState.PURCHASED : Purchase.PurchaseState.PENDING)
                    .put("purchaseToken", UUID.randomUUID().toString()).put("quantity", 1)
                    .put("acknowledged", false).put("obfuscatedAccountId", flowParams.obfuscatedAccountId);
            if (flowParams.subscriptionUpdateParams != null) {
                owned.remove(flowParams.subscriptionUpdateParams.oldSkuPurchaseToken);
            }
            owned.put(json.getString("purchaseToken"), json);
            return purchase(json);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static BillingResult ok() {
        return BillingResult.of(BillingClient.BillingResponseCode.OK, "");
    }

    static synchronized List<SkuDetails> offered(String skuType, List<String> skus) {
        List<SkuDetails> found = new ArrayList<>();
        for (String sku : skus) {
            SkuDetails details = offers.get(sku);
            if (details != null && details.getType().equals(skuType)) {
                found.add(details);
            }
        }
        return found;
    }

    static synchronized BillingResult startFlow(BillingClient client, BillingFlowParams params) {
        if (params.skuDetails == null || !offers.containsKey(params.skuDetails.getSku())) {
            return BillingResult.of(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, "Item is not offered");
        }
        if (params.subscriptionUpdateParams != null && !owned.containsKey(params.subscriptionUpdateParams.oldSkuPurchaseToken)) {
            return BillingResult.of(BillingClient.BillingResponseCode.ITEM_NOT_OWNED, "Old subscription is not owned");
        }
        flowClient = client;
        flowParams = params;
        return ok();
    }

    static synchronized BillingResult acknowledge(String purchaseToken) {
        JSONObject json = owned.get(purchaseToken);
        if (json == null) {
            return BillingResult.of(BillingClient.BillingResponseCode.ITEM_NOT_OWNED, "Not owned");
        }
        try {
            json.put("acknowledged", true);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return ok();
    }

    static synchronized BillingResult consume(String purchaseToken) {
        return owned.remove(purchaseToken) != null ? ok()
                : BillingResult.of(BillingClient.BillingResponseCode.ITEM_NOT_OWNED, "Not owned");
    }

    static synchronized List<Purchase> owned(String skuType) {
        List<Purchase> purchases = new ArrayList<>();
        for (JSONObject json : owned.values()) {
            if (skuType == null || skuType.equals(json.optString("type"))) {
                purchases.add(purchase(json));
            }
        }
        return purchases;
    }

    private static Purchase purchase(JSONObject json) {
        try {
            String data = json.toString();
            // The signature is a Base64 SHA-256 digest of the JSON, whereas Google Play signs
            // purchase data with the app's RSA key.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(data.getBytes(StandardCharsets.UTF_8));
            return new Purchase(data, Base64.getEncoder().encodeToString(digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
