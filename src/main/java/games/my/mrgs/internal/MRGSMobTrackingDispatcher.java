/*
 * Forwards a purchase's info, data and signature to MRGSTracker as one "purchase" event with those
 * three keys; the HashMap keeps null values as given.
 */
package games.my.mrgs.internal;

import games.my.mrgs.tracker.MRGSTracker;
import java.util.HashMap;
import java.util.Map;

/** Hands purchases on to the tracker. */
public final class MRGSMobTrackingDispatcher {
    private MRGSMobTrackingDispatcher() {
    }

    public static void dispatchPurchase(String purchaseInfo, String purchaseData, String signature) {
        Map<String, Object> params = new HashMap<>();
        params.put("purchaseInfo", purchaseInfo);
        params.put("purchaseData", purchaseData);
        params.put("signature", signature);
        MRGSTracker.trackEvent("purchase", params);
    }
}
