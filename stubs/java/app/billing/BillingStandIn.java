package app.billing;

import android.app.Activity;
import android.widget.Toast;

/**
 * Stand-in for the app store's billing service, which is not here: nothing can be bought, so the
 * ad-free purchase is always unpaid. Only a test may tell it otherwise.
 */
public final class BillingStandIn {
    private static boolean adFreePaid;

    private BillingStandIn() {
    }

    public static boolean isAdFreePaid() {
        return adFreePaid;
    }

    /** For a test's own call only: what the store would answer after a purchase. */
    public static void setAdFreePaidForTest(boolean paid) {
        adFreePaid = paid;
    }

    /** The purchase flow: the store cannot be reached, so nothing is bought. */
    public static void launchPurchase(Activity activity) {
        Toast.makeText(activity, "The store is not available.", Toast.LENGTH_SHORT).show();
    }
}
