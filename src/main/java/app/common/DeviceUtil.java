package app.common;

import android.content.Context;
import android.widget.Toast;

public final class DeviceUtil {
    private DeviceUtil() {
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
