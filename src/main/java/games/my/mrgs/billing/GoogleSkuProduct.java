/*
 * Wraps a Play Billing SkuDetails as a billing product. fromSkuDetails copies the store's type,
 * title, description, price and introductory offer into fields. The purchase flow later stores the
 * payload, transaction id, raw purchase JSON and token through the setters, and TransactionFactory
 * reads the transaction id and raw purchase JSON back into a BankTransaction.
 */
package games.my.mrgs.billing;

import com.android.billingclient.api.SkuDetails;

/** A product loaded from the store, with what its purchase adds. */
final class GoogleSkuProduct extends BillingProduct {
    /**
     * The store's details are kept whole; getPurchaseInfo returns their original JSON.
     */
    private final SkuDetails skuDetails;
    private String introductoryPrice;
    private String introductoryPeriod;
    private String introductoryPriceMicros;
    /**
     * This field and the three after it are null until the purchase flow sets them, and they are
     * not synchronized.
     */
    private String developerPayload;
    private String transactionId;
    private String rawPurchaseInfo;
    private String purchaseToken;

    private GoogleSkuProduct(SkuDetails skuDetails) {
        // The sku comes from the store's details, not from the products request.
        super(skuDetails.getSku());
        this.skuDetails = skuDetails;
    }

    static GoogleSkuProduct fromSkuDetails(SkuDetails skuDetails) {
        GoogleSkuProduct product = new GoogleSkuProduct(skuDetails);
        // Starts as the store's type, "inapp" or "subs"; an app type such as "cons" can replace it
        // only through setType.
        product.type = skuDetails.getType();
        product.title = skuDetails.getTitle();
        product.description = skuDetails.getDescription();
        product.price = skuDetails.getPrice();
        product.introductoryPrice = skuDetails.getIntroductoryPrice();
        product.introductoryPeriod = skuDetails.getIntroductoryPricePeriod();
        long micros = skuDetails.getIntroductoryPriceAmountMicros();
        // Micros become text only when positive: 990000 gives "990000", while 0 (no introductory
        // offer) gives an empty string, never "0".
        product.introductoryPriceMicros = micros > 0 ? String.valueOf(micros) : "";
        return product;
    }

    SkuDetails getSkuDetails() {
        return skuDetails;
    }

    /** The store's product JSON. */
    String getPurchaseInfo() {
        // This is the product JSON from SkuDetails, not the purchase; the purchase JSON is
        // getRawPurchaseInfo.
        return skuDetails.getOriginalJson();
    }

    String getIntroductoryPrice() {
        return introductoryPrice;
    }

    String getIntroductoryPeriod() {
        return introductoryPeriod;
    }

    String getIntroductoryPriceMicros() {
        return introductoryPriceMicros;
    }

    String getDeveloperPayload() {
        return developerPayload;
    }

    void setDeveloperPayload(String developerPayload) {
        this.developerPayload = developerPayload;
    }

    String getTransactionId() {
        return transactionId;
    }

    void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    String getRawPurchaseInfo() {
        return rawPurchaseInfo;
    }

    void setRawPurchaseInfo(String rawPurchaseInfo) {
        this.rawPurchaseInfo = rawPurchaseInfo;
    }

    String getPurchaseToken() {
        return purchaseToken;
    }

    void setPurchaseToken(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }
}
