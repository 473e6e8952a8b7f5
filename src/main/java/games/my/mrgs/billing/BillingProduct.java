/*
 * A billing product built from just a sku, or from the sku read out of product JSON.
 */
package games.my.mrgs.billing;

import org.json.JSONObject;

/** A product known only by its sku. */
class BillingProduct extends MRGSBillingProduct {
    BillingProduct(String sku) {
        super(sku);
    }

    /** The product that a purchase info (the store's product JSON) names; no sku when unreadable. */
    static BillingProduct createWithPurchaseInfo(String purchaseInfo) {
        try {
            // optString falls back to null when the productId key is missing, so the product then
            // has no sku.
            return new BillingProduct(new JSONObject(purchaseInfo).optString("productId", null));
        } catch (Exception e) {
            // Any parse failure, including null input, also gives a null sku instead of an
            // exception.
            return new BillingProduct(null);
        }
    }
}
