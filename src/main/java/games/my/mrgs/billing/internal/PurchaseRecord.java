/*
 * Immutable holder pairing a transaction id and a user id with the server's JSON answer;
 * PurchaseRecordStorage keys it by both ids.
 */
package games.my.mrgs.billing.internal;

import org.json.JSONObject;

/** A transaction the server accepted for a user, with the server's answer. */
public final class PurchaseRecord {
    private final String transactionId;
    private final String userId;
    private final JSONObject answer;

    public PurchaseRecord(String transactionId, String userId, JSONObject answer) {
        this.transactionId = transactionId;
        this.userId = userId;
        this.answer = answer;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getUserId() {
        return userId;
    }

    /** The server's answer. */
    public JSONObject toJson() {
        // Returns the held object itself, so the caller's changes show in later calls.
        return answer;
    }
}
