// Stand-in for the Play Billing library 4.x and the store app behind it (an in-memory store); see README.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
