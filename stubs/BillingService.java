/**
 * Stand-in for the phone operator's billing service, which cannot be had here. It charges no one
 * and answers every purchase unpaid.
 */
public class BillingService {
    /**
     * The service the game asks.
     */
    public static BillingService service = new BillingService();

    /**
     * Asks to charge for item; true only once it is paid.
     */
    public boolean purchase(String item) {
        return false;
    }
}
