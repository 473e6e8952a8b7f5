/*
 * Receives the outcome of a receipt check: requestSuccess for an accepted answer, requestFail with
 * code, text and sku otherwise.
 */
package games.my.mrgs.billing.internal;

import games.my.mrgs.MRGSMap;

/** Told of the server's answer to a receipt check; sendingParams holds the request under SENDING_PARAMS. */
public interface BillingRequestListener {
    void requestSuccess(ServerAnswer answer, MRGSMap sendingParams);

    void requestFail(int errorCode, String errorText, String sku, MRGSMap sendingParams);
}
