/*
 * Factories for the billing's MRGSError values.
 */
package games.my.mrgs.billing;

import games.my.mrgs.MRGSError;

/** The billing's errors: the store's own (GoogleBillingError) and the SDK's. */
public final class MRGSBillingError {
    private MRGSBillingError() {
    }

    public static MRGSError GoogleBillingError(int code, String text) {
        // Prefixes the text; for example, GoogleBillingError(7, "x") gives code 7 and the text
        // "[Google Billing] x".
        return new MRGSError(code, "[Google Billing] " + text);
    }

    public static MRGSError MRGSBillingError(int code, String text) {
        return new MRGSError(code, text);
    }

    public static MRGSError unknownUser() {
        // A fixed code 2 for a purchase made before MRGSUsers has a user id.
        return new MRGSError(2, "[MRGS] BuyItem: no current user, set one through MRGSUsers first");
    }
}
