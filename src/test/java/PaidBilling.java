/**
 * A billing service that answers paid, for tests that begin behind the trial's check.
 */
public class PaidBilling extends BillingService {
    public boolean purchase(String item) {
        return true;
    }
}
