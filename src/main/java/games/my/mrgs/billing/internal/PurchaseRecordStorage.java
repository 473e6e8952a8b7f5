/*
 * Saves each record's answer text in private SharedPreferences under its two ids and rebuilds the
 * record from that text on lookup.
 */
package games.my.mrgs.billing.internal;

import android.content.Context;
import android.content.SharedPreferences;
import games.my.mrgs.MRGService;
import org.json.JSONException;
import org.json.JSONObject;

/** The accepted transactions, kept across restarts. */
public final class PurchaseRecordStorage {
    private static SharedPreferences preferences() {
        return MRGService.getAppContext().getSharedPreferences("mrgs_purchase_records", Context.MODE_PRIVATE);
    }

    private static String key(String transactionId, String userId) {
        // Example: transaction t1 for user u7 uses the key t1|u7, so the same transaction for
        // another user is a separate entry.
        return transactionId + "|" + userId;
    }

    public void save(PurchaseRecord record) {
        preferences().edit().putString(key(record.getTransactionId(), record.getUserId()), record.toJson().toString()).apply();
    }

    /** The record of this transaction for this user, or null. */
    public PurchaseRecord find(String transactionId, String userId) {
        String answer = preferences().getString(key(transactionId, userId), null);
        try {
            // A stored answer that no longer parses is treated as no record at all.
            return answer == null ? null : new PurchaseRecord(transactionId, userId, new JSONObject(answer));
        } catch (JSONException e) {
            return null;
        }
    }
}
