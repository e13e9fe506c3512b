package app.common;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewStub;

import app.billing.BillingStandIn;
import app.generator.R;
import debug.DebugLog;

public final class DialogHelper {
    private DialogHelper() {
    }

    /** Offers the ad-free upgrade through the store. */
    public static void openUpgrade(Activity activity) {
        BillingStandIn.launchPurchase(activity);
    }

    /** Shows the upgrade prompt held by the stub. */
    public static void inflatePrompt(Activity activity, ViewStub stub) {
        stub.inflate().findViewById(R.id.prompt_upgrade).setOnClickListener(v -> openUpgrade(activity));
    }

    /** Lets the user mail the error with the report log. */
    public static void sendErrorReport(Activity activity, String message) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
                .putExtra(Intent.EXTRA_SUBJECT, "Error report")
                .putExtra(Intent.EXTRA_TEXT, message + "\n" + DebugLog.getReport());
        activity.startActivity(Intent.createChooser(intent, null));
    }
}
