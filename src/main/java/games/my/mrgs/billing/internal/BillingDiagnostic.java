/*
 * Counts the calls to each of three billing operations and logs the running count at debug level.
 */
package games.my.mrgs.billing.internal;

import games.my.mrgs.MRGSLog;
import java.util.concurrent.atomic.AtomicInteger;

/** Records and logs that the billing's main calls were made. */
public final class BillingDiagnostic {
    /**
     * Atomic so that calls from several threads each get their own count; the counts belong to
     * each instance.
     */
    private final AtomicInteger loadProducts = new AtomicInteger();
    private final AtomicInteger restoreTransactions = new AtomicInteger();
    private final AtomicInteger buyProduct = new AtomicInteger();

    public void loadProducts() {
        // incrementAndGet runs even when debug logging is off, so the count does not depend on the
        // flag; the first call logs 1.
        MRGSLog.d("BillingDiagnostic: loadProducts called " + loadProducts.incrementAndGet() + " times");
    }

    public void restoreTransactions() {
        MRGSLog.d("BillingDiagnostic: restoreTransactions called " + restoreTransactions.incrementAndGet() + " times");
    }

    public void buyProduct() {
        MRGSLog.d("BillingDiagnostic: buyProduct called " + buyProduct.incrementAndGet() + " times");
    }
}
