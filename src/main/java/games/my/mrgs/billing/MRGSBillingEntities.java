/*
 * The value types passed between the app and the billing: a products request built by chaining
 * addItem, the products response, a purchase request with optional change and account fields, and
 * the purchase result. Responses and results have protected constructors and are built by the
 * package-only BankProductsResponse and BankPurchaseResult.
 */
package games.my.mrgs.billing;

import games.my.mrgs.MRGSError;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.optional.Optional;
import java.util.ArrayList;
import java.util.List;

public final class MRGSBillingEntities {
    private MRGSBillingEntities() {
    }

    /** The skus to load, each with its type ("inapp", "subs", or one of the app's such as "cons"). */
    public static class MRGSBankProductsRequest {
        /**
         * Keeps insertion order and duplicates; nothing checks sku or type for null.
         */
        private final List<MRGSPair<String, String>> items = new ArrayList<>();

        public MRGSBankProductsRequest addItem(String sku, String type) {
            items.add(new MRGSPair<>(sku, type));
            // Returns this so that calls chain, as in new MRGSBankProductsRequest().addItem(a,
            // "cons").addItem(b, "cons").
            return this;
        }

        public List<MRGSPair<String, String>> getItems() {
            // Returns the live list, not a copy, so changes made through it alter the request.
            return items;
        }

        public boolean isEmpty() {
            return items.isEmpty();
        }
    }

    public static class MRGSBankProductsResponse {
        private final List<MRGSBillingProduct> products;
        private final List<String> failedSkus;
        private final MRGSError error;

        protected MRGSBankProductsResponse(List<? extends MRGSBillingProduct> products, List<String> failedSkus, MRGSError error) {
            // Copies both lists, so later changes to the caller's lists do not show here; a null
            // list throws NullPointerException.
            this.products = new ArrayList<>(products);
            this.failedSkus = new ArrayList<>(failedSkus);
            this.error = error;
        }

        public List<MRGSBillingProduct> getProducts() {
            // The copy is a mutable ArrayList handed out directly, so a change by one caller is
            // seen by every later reader of this response.
            return products;
        }

        public List<String> getFailedSkus() {
            return failedSkus;
        }

        /** Null for a response with products. */
        public MRGSError getError() {
            return error;
        }
    }

    public static class MRGSBankPurchaseRequest {
        private final String productId;
        private final String developerPayload;
        /**
         * This field and the three after it are optional and stay null until their setters are
         * called.
         */
        private String oldSubscriptionId;
        private String promoCode;
        private String obfuscatedAccountId;
        private String obfuscatedProfileId;

        public MRGSBankPurchaseRequest(String sku, String developerPayload) {
            this.productId = sku;
            this.developerPayload = developerPayload;
        }

        public String getProductId() {
            return productId;
        }

        public Optional<String> getDeveloperPayload() {
            // Empty when the request was made with a null payload.
            return Optional.ofNullable(developerPayload);
        }

        public String getOldSubscriptionId() {
            return oldSubscriptionId;
        }

        /** Makes the request a change from this owned subscription. */
        public void setOldSubscriptionId(String oldSubscriptionId) {
            this.oldSubscriptionId = oldSubscriptionId;
        }

        public String getPromoCode() {
            return promoCode;
        }

        public void setPromoCode(String promoCode) {
            this.promoCode = promoCode;
        }

        public String getObfuscatedAccountId() {
            return obfuscatedAccountId;
        }

        public void setObfuscatedAccountId(String obfuscatedAccountId) {
            this.obfuscatedAccountId = obfuscatedAccountId;
        }

        public String getObfuscatedProfileId() {
            return obfuscatedProfileId;
        }

        public void setObfuscatedProfileId(String obfuscatedProfileId) {
            this.obfuscatedProfileId = obfuscatedProfileId;
        }
    }

    public static class MRGSBankPurchaseResult {
        private final String productId;
        private final MRGSBillingProduct product;
        private final BankTransaction transaction;
        private final String developerPayload;
        private final MRGSError error;

        /**
         * Protected so that only subclasses such as BankPurchaseResult build results; error comes
         * before developerPayload in the argument list.
         */
        protected MRGSBankPurchaseResult(String productId, MRGSBillingProduct product, BankTransaction transaction,
                                         MRGSError error, String developerPayload) {
            this.productId = productId;
            this.product = product;
            this.transaction = transaction;
            this.error = error;
            this.developerPayload = developerPayload;
        }

        public String getProductId() {
            return productId;
        }

        public MRGSBillingProduct getProduct() {
            return product;
        }

        public BankTransaction getTransaction() {
            return transaction;
        }

        public String getDeveloperPayload() {
            return developerPayload;
        }

        /** Null for a successful, cancelled-with-purchase or pending result. */
        public MRGSError getError() {
            return error;
        }
    }
}
