/*
 * Stores one JSON entry per sku in private SharedPreferences and reads single fields back from it.
 * savePayload replaces the whole entry. Because org.json's put removes a key that is given null, a
 * later save for the same sku drops any field it passes as null. A missing or unparsable entry
 * reads as an empty object, so every getter then returns its fallback.
 */
package games.my.mrgs.billing.internal;

import android.content.Context;
import android.content.SharedPreferences;
import games.my.mrgs.MRGService;
import org.json.JSONException;
import org.json.JSONObject;

/** The payload, promo code and user id of a launched purchase, by sku, kept across restarts. */
public final class PayloadStorageV2 {
    private static SharedPreferences preferences() {
        return MRGService.getAppContext().getSharedPreferences("mrgs_payloads_v2", Context.MODE_PRIVATE);
    }

    private static JSONObject entry(String sku) {
        try {
            return new JSONObject(preferences().getString(sku, "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    public void savePayload(String sku, String userId, String payload, String promoCode) {
        try {
            JSONObject entry = new JSONObject().put("userId", userId).put("payload", payload).put("promoCode", promoCode);
            // apply writes to disk in the background, but the in-memory preferences already hold
            // the new entry for the reads that follow.
            preferences().edit().putString(sku, entry.toString()).apply();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Null when none is kept. */
    public String getPayload(String sku) {
        return entry(sku).optString("payload", null);
    }

    public String getPromoCode(String sku) {
        return entry(sku).optString("promoCode", null);
    }

    public String getUserId(String sku, String defaultUserId) {
        // Example: with no entry kept for the sku, the caller's defaultUserId comes back.
        return entry(sku).optString("userId", defaultUserId);
    }

    public void removePayload(String sku) {
        preferences().edit().remove(sku).apply();
    }
}
