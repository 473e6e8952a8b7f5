/*
 * A package-only builder for purchase results; each constructor fixes which of transaction and
 * error is present.
 */
package games.my.mrgs.billing;

import games.my.mrgs.MRGSError;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseResult;

final class BankPurchaseResult extends MRGSBankPurchaseResult {
    BankPurchaseResult(String productId, MRGSBillingProduct product, BankTransaction transaction, String developerPayload) {
        // Success shape: a transaction and no error.
        super(productId, product, transaction, null, developerPayload);
    }

    /**
     * Failure shape: an error and no transaction.
     */
    BankPurchaseResult(String productId, MRGSBillingProduct product, MRGSError error, String developerPayload) {
        super(productId, product, null, error, developerPayload);
    }

    /**
     * Both are set, for a result that has a purchase and an error.
     */
    BankPurchaseResult(String productId, MRGSBillingProduct product, BankTransaction transaction, MRGSError error,
                       String developerPayload) {
        super(productId, product, transaction, error, developerPayload);
    }
}
