/*
 * Lets the billing react to the app's activity starts.
 */
package games.my.mrgs.billing;

/** Called by MRGService as the app's activities start. */
public interface BillingLifecycle {
    void onStart();
}
