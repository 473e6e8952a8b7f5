/*
 * Billing helpers; mergeTransactionData copies only the answer's JSON text onto the transaction,
 * not its success flag or sku.
 */
package games.my.mrgs.billing.internal.utils;

import games.my.mrgs.billing.BankTransaction;
import games.my.mrgs.billing.internal.ServerAnswer;

public final class BillingUtils {
    private BillingUtils() {
    }

    /** Puts the server's answer on the transaction. */
    public static void mergeTransactionData(BankTransaction transaction, ServerAnswer answer) {
        transaction.setServerAnswer(answer.getRawAnswer());
    }
}
