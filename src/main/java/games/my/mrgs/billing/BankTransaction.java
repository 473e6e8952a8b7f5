/*
 * Holds a purchase's order id and the store's purchase JSON; the server's answer is filled in
 * after the receipt check.
 */
package games.my.mrgs.billing;

import com.android.billingclient.api.Purchase;

/** A purchase as the app sees it, with the server's answer once it has one. */
public class BankTransaction {
    private final String transactionId;
    private final String rawPurchaseResult;
    /**
     * Volatile because it is set after construction, possibly on a different thread from the one
     * that reads it; null until setServerAnswer is called.
     */
    private volatile String serverAnswer;

    BankTransaction(String transactionId, String rawPurchaseResult) {
        this.transactionId = transactionId;
        this.rawPurchaseResult = rawPurchaseResult;
    }

    static BankTransaction fromPurchase(Purchase purchase) {
        // Takes the Play Billing order id and the purchase's original JSON, so the purchase itself
        // is not kept.
        return new BankTransaction(purchase.getOrderId(), purchase.getOriginalJson());
    }

    public String getTransactionId() {
        return transactionId;
    }

    /** The store's purchase JSON. */
    public String getRawPurchaseResult() {
        return rawPurchaseResult;
    }

    /** The server's answer to the receipt check, as JSON text. */
    public String getServerAnswer() {
        return serverAnswer;
    }

    public void setServerAnswer(String serverAnswer) {
        this.serverAnswer = serverAnswer;
    }
}
