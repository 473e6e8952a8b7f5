/*
 * Static hooks; each one sends a single named billing event, with no parameters, to MRGSTracker.
 */
package games.my.mrgs.billing;

import games.my.mrgs.tracker.MRGSTracker;
import java.util.Collections;

/** Hands the purchase flow's steps on to the tracker. */
final class BillingMetrics {
    private BillingMetrics() {
    }

    static void logPurchasingEvent() {
        // An empty map: the event carries only its name, with no sku or price.
        MRGSTracker.trackEvent("billing_purchasing", Collections.emptyMap());
    }

    static void logPurchasedEvent() {
        MRGSTracker.trackEvent("billing_purchased", Collections.emptyMap());
    }

    static void logCanceledEvent() {
        MRGSTracker.trackEvent("billing_canceled", Collections.emptyMap());
    }

    static void logFailedEvent() {
        MRGSTracker.trackEvent("billing_failed", Collections.emptyMap());
    }
}
