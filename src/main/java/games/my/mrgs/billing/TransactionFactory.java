/*
 * Builds a BankTransaction from what a product has recorded so far.
 */
package games.my.mrgs.billing;

final class TransactionFactory {
    private TransactionFactory() {
    }

    /** The product's transaction so far; null without a product. */
    static BankTransaction fromProduct(MRGSBillingProduct product) {
        if (product == null) {
            return null;
        }
        if (product instanceof GoogleSkuProduct) {
            GoogleSkuProduct googleProduct = (GoogleSkuProduct) product;
            // Carries the transaction id and raw purchase JSON that the purchase flow stored; both
            // are null if it has not stored them yet.
            return new BankTransaction(googleProduct.getTransactionId(), googleProduct.getRawPurchaseInfo());
        }
        // Any other product gives a transaction with both fields null, not a null transaction.
        return new BankTransaction(null, null);
    }
}
