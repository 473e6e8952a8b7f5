/*
 * The callbacks the billing uses to tell the app about product loads, purchase outcomes and
 * finished restores.
 */
package games.my.mrgs.billing;

import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsResponse;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseResult;

/** What the app is told; the calls come on the main thread. */
public interface MRGSBillingDelegate {
    void onReceiveProductsResponse(MRGSBankProductsResponse response);

    /**
     * A response built by BankProductsResponse.newInstance(error) has empty product and failed-sku
     * lists, so only getError tells what went wrong.
     */
    void onReceiveProductsError(MRGSBankProductsResponse response);

    void onReceiveSuccessfulPurchase(MRGSBankPurchaseResult result);

    void onReceiveFailedPurchase(MRGSBankPurchaseResult result);

    void onReceiveCancelledPurchase(MRGSBankPurchaseResult result);

    void onReceivePendingPurchase(MRGSBankPurchaseResult result);

    void onTransactionsRestoreCompleted();
}
