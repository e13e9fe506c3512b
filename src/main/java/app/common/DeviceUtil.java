package app.common;

import android.content.Context;
import android.widget.Toast;

import app.billing.BillingStandIn;

public final class DeviceUtil {
    private DeviceUtil() {
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /** Whether the user bought the app free of ads. */
    public static boolean isAdFree() {
        return BillingStandIn.isAdFreePaid();
    }
}
