package stub;

/**
 * Stands in for the operator's billing service behind the server: it answers whether a user has
 * paid for a service. This stand-in answers unpaid; only code among the tests may give a
 * subclass that answers otherwise.
 */
public class Billing {
    /**
     * @param service the service key of the purchase
     * @param user the user id the purchase names, may be empty
     */
    public boolean isPaid(String service, String user) {
        return false;
    }
}
