/*
 * Billing logging in two forms: log writes one debug line, tagged with the sku when a product is
 * given, and sendToServer queues a payLog request carrying the text through MRGSTransferManager.
 */
package games.my.mrgs.billing.internal;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.billing.MRGSBillingProduct;
import games.my.mrgs.internal.MRGSRequest;
import games.my.mrgs.internal.MRGSTransferManager;

/** The billing's log, also sent to the server. */
public final class MRGSPayLog {
    /**
     * Created eagerly, so instance() always returns this same object.
     */
    private static final MRGSPayLog instance = new MRGSPayLog();

    private MRGSPayLog() {
    }

    public static MRGSPayLog instance() {
        return instance;
    }

    public static void log(String tag, String text, MRGSBillingProduct product) {
        MRGSLog.d("MRGSPayLog " + tag + ": " + text + (product != null ? " (sku " + product.getSku() + ")" : ""));
    }

    public void sendToServer(String text) {
        MRGSRequest request = new MRGSRequest("payLog");
        request.build().addObject("text", text);
        MRGSTransferManager.addToSendingBuffer(request);
    }
}
