/*
 * Collects owned purchases for several product types by running one queryPurchasesAsync at a time.
 * Nothing is queried until onSuccess is called. It takes the next type off a private copy of the
 * list, and its callback adds the result and calls onSuccess again until no types are left. A
 * failed type is logged and skipped, so the callback still gets the other types' purchases. An
 * empty type list calls back at once with an empty list.
 */
package games.my.mrgs.billing.internal;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import games.my.mrgs.MRGSLog;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** Queries the owned purchases of each type, one type after another, and hands on the joined list. */
public final class PurchaseHistoryLoader {
    private final BillingClient client;
    private final List<String> types;
    private final List<Purchase> purchases = new ArrayList<>();

    private PurchaseHistoryLoader(BillingClient client, List<String> types) {
        this.client = client;
        this.types = new ArrayList<>(types);
    }

    public static PurchaseHistoryLoader load(BillingClient client, List<String> types) {
        return new PurchaseHistoryLoader(client, types);
    }

    public void onSuccess(Consumer<List<Purchase>> callback) {
        if (types.isEmpty()) {
            callback.accept(purchases);
            return;
        }
        String type = types.remove(0);
        client.queryPurchasesAsync(type, (result, owned) -> {
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                purchases.addAll(owned);
            } else {
                MRGSLog.error("PurchaseHistoryLoader: " + type + " purchases not loaded: " + result);
            }
            onSuccess(callback);
        });
    }
}
