/*
 * Describes a server request as an action name plus a parameter map that build returns by
 * reference, so subclass setters and the sender work on the same map. MRGSTransferManager posts
 * that map and then calls onAnswer with the parsed JSON or onFailure with an error text, both on
 * its sending thread. BankCheckReceipt fills the map through chained setters and routes the
 * outcome to the billing singleton. Status "ok" becomes requestSuccess, while any other answer or
 * a transport failure becomes requestFail.
 */
package games.my.mrgs.internal;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.billing.MRGSBilling;
import games.my.mrgs.billing.internal.BillingRequestListener;
import games.my.mrgs.billing.internal.ServerAnswer;
import org.json.JSONObject;

/** One request to the server: an action and the map that is sent with it. */
public class MRGSRequest {
    private final String action;
    /**
     * build hands out this same instance rather than a copy, which lets callers such as
     * MRGSPayLog.sendToServer add fields through it.
     */
    protected final MRGSMap params = new MRGSMap();

    public MRGSRequest(String action) {
        this.action = action;
    }

    public String getAction() {
        return action;
    }

    /** What is sent. */
    public MRGSMap build() {
        return params;
    }

    /** The server's answer; a request that waits for one overrides this. */
    protected void onAnswer(JSONObject answer) {
    }

    /** The server could not be reached or answered no JSON. */
    protected void onFailure(String errorText) {
        MRGSLog.error("MRGSRequest " + action + " failed: " + errorText);
    }

    /** Asks the server to check a purchase's receipt; its answer goes to the billing. */
    public static class BankCheckReceipt extends MRGSRequest {
        public BankCheckReceipt(boolean restore) {
            super("bankCheckReceipt");
            // restore is always sent, true or false, because the constructor sets it.
            params.put("restore", restore);
        }

        /**
         * Returns this so that every public setter can chain, as in
         * setPrice(...).setProductSku(...).
         */
        private BankCheckReceipt put(String key, Object value) {
            params.put(key, value);
            return this;
        }

        /** The purchase info (the product's details) is kept under GOOGLE_ITEM. */
        public BankCheckReceipt setGooglePurchaseInfo(String purchaseInfo, String purchaseData, String signature) {
            // These keys match the three arguments that MRGSMobTrackingDispatcher.dispatchPurchase
            // takes for the same purchase.
            return put("GOOGLE_ITEM", purchaseInfo).put("purchase_data", purchaseData).put("signature", signature);
        }

        public BankCheckReceipt setPrice(double price, String currency) {
            return put("price", price).put("currency", currency);
        }

        /**
         * This text form writes only price and no currency key, unlike the double overload, which
         * writes both.
         */
        public BankCheckReceipt setPrice(String price) {
            return put("price", price);
        }

        public BankCheckReceipt setProductDescription(String description) {
            return put("product_description", description);
        }

        public BankCheckReceipt setProductTitle(String title) {
            return put("product_title", title);
        }

        public BankCheckReceipt setProductSku(String sku) {
            return put("product_sku", sku);
        }

        public BankCheckReceipt setTransactionReceipt(String receipt) {
            return put("transaction_receipt", receipt);
        }

        public BankCheckReceipt setTransactionId(String transactionId) {
            return put("transaction_id", transactionId);
        }

        public BankCheckReceipt setDeveloperPayload(String developerPayload) {
            return put("developer_payload", developerPayload);
        }

        public BankCheckReceipt setQuantity(int quantity) {
            return put("quantity", quantity);
        }

        public BankCheckReceipt setPromoCode(String promoCode) {
            return put("promo_code", promoCode);
        }

        public BankCheckReceipt setBilling(String billing) {
            return put("billing", billing);
        }

        public BankCheckReceipt setUserId(String userId) {
            return put("user_id", userId);
        }

        public BankCheckReceipt setPromoFlag(boolean promo) {
            return put("promo", promo);
        }

        public BankCheckReceipt addOfferPrice(double price, String currency) {
            return put("offer_price", price).put("offer_currency", currency);
        }

        /**
         * Like setPrice(String), this writes offer_price alone, without offer_currency.
         */
        public BankCheckReceipt addOfferPrice(String price) {
            return put("offer_price", price);
        }

        public BankCheckReceipt setProductType(String type) {
            return put("product_type", type);
        }

        @Override
        protected void onAnswer(JSONObject answer) {
            // Only the exact status "ok" counts as success, and a missing status reads as empty
            // and fails. Example: {"status":"ok"} calls requestSuccess, and
            // {"status":"error","error_code":5} calls requestFail with code 5.
            if ("ok".equals(answer.optString("status"))) {
                listener().requestSuccess(new ServerAnswer(answer, true), sendingParams());
            } else {
                // A missing error_code becomes 0 and a missing error_text an empty string, while a
                // missing sku stays null because of the explicit null fallback.
                listener().requestFail(answer.optInt("error_code"), answer.optString("error_text"),
                        answer.optString("sku", null), sendingParams());
            }
        }

        @Override
        protected void onFailure(String errorText) {
            // Logs through the base class first. It then reports code 0 with the transport's error
            // text and the sent product_sku, which is null if setProductSku was never called.
            super.onFailure(errorText);
            listener().requestFail(0, errorText, (String) params.get("product_sku"), sendingParams());
        }

        private MRGSMap sendingParams() {
            // Passes params itself under the single key SENDING_PARAMS, so the listener sees every
            // field that was sent.
            return new MRGSMap().addObject("SENDING_PARAMS", params);
        }

        private static BillingRequestListener listener() {
            // The cast runs at every callback, so the billing singleton must implement
            // BillingRequestListener or the callback throws ClassCastException.
            return (BillingRequestListener) MRGSBilling.getInstance();
        }
    }
}
