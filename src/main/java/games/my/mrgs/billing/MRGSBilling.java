/*
 * The billing's public API, with a singleton made on first use. getInstance always builds a
 * GoogleBilling, and MRGService casts that same object to BillingLifecycle on each activity start.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsRequest;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseRequest;
import java.util.List;

/** The billing API an app uses; getInstance() is its start. */
public abstract class MRGSBilling {
    /**
     * Guarded by the class lock that getInstance takes; it is never reset once set.
     */
    private static MRGSBilling instance;

    /**
     * The answer of the asynchronous isBillingAvailable overload.
     */
    public interface MRGSBillingAvailableCallback {
        void onAvailable(boolean available);
    }

    /** The one billing of the app, made on first request after MRGService.service. */
    public static synchronized MRGSBilling getInstance() {
        if (instance == null) {
            instance = new GoogleBilling();
        }
        return instance;
    }

    public abstract void setDelegate(MRGSBillingDelegate delegate);

    public abstract void requestProductsInfo(MRGSBankProductsRequest request);

    public abstract void buyItem(String sku);

    public abstract void buyItem(String sku, String developerPayload);

    public abstract void buyItem(MRGSBankPurchaseRequest purchaseRequest);

    public abstract void restoreTransaction();

    public abstract void autoRestoreTransactions(boolean enabled);

    public abstract List<MRGSBillingProduct> getLoadedProducts();

    public abstract MRGSBillingProduct getProductInfo(String sku);

    public abstract boolean isBillingAvailable(Context context);

    public abstract void isBillingAvailable(Context context, MRGSBillingAvailableCallback callback);

    public abstract void openSubscriptionManager(Activity activity);

    public abstract void redeemPromoCode(String code);
}
