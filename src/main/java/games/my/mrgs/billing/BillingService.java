/*
 * A billing backend that can be connected and can report its name.
 */
package games.my.mrgs.billing;

public interface BillingService {
    void startConnection();

    String getBillingName();
}
