package util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * The storage permissions the editor needs to read the user's videos and music.
 */
public final class PermissionUtils {
    private PermissionUtils() {
    }

    private static String permission(boolean video) {
        if (Build.VERSION.SDK_INT >= 33) {
            return video ? Manifest.permission.READ_MEDIA_VIDEO : Manifest.permission.READ_MEDIA_AUDIO;
        }
        return Manifest.permission.READ_EXTERNAL_STORAGE;
    }

    private static boolean granted(Activity activity, boolean video) {
        return ContextCompat.checkSelfPermission(activity, permission(video))
                == PackageManager.PERMISSION_GRANTED;
    }

    /** Whether the videos can be read. */
    public static boolean isPermissionGranted(Activity activity) {
        return granted(activity, true);
    }

    /** Whether the music can be read. */
    public static boolean hasPermissions(Activity activity) {
        return granted(activity, false);
    }

    /** Asks for the videos' permission, or the music's; the answer reaches onRequestPermissionsResult. */
    public static void requestPermissions(Activity activity, boolean video) {
        ActivityCompat.requestPermissions(activity, new String[]{permission(video)}, video ? 1 : 2);
    }

    public static void requestPermission(Activity activity, boolean video) {
        requestPermissions(activity, video);
    }
}
