/*
 * Builds the two shapes of a products response: products with failed skus and no error, or an
 * error with both lists empty.
 */
package games.my.mrgs.billing;

import games.my.mrgs.MRGSError;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsResponse;
import java.util.Collections;
import java.util.List;

final class BankProductsResponse extends MRGSBankProductsResponse {
    private BankProductsResponse(List<? extends MRGSBillingProduct> products, List<String> failedSkus, MRGSError error) {
        super(products, failedSkus, error);
    }

    static BankProductsResponse newInstance(List<? extends MRGSBillingProduct> products, List<String> failedSkus) {
        // The error stays null, which is how a response that has products is told apart from an
        // error.
        return new BankProductsResponse(products, failedSkus, null);
    }

    static BankProductsResponse newInstance(MRGSError error) {
        // Empty lists rather than null, since the base constructor copies both lists.
        return new BankProductsResponse(Collections.emptyList(), Collections.emptyList(), error);
    }
}
