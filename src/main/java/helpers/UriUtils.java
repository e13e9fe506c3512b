package helpers;

import android.net.Uri;

import java.io.File;

public final class UriUtils {
    private UriUtils() {
    }

    /** A uri given as text stays as it is; a file path becomes a file:// uri. */
    public static Uri fromPath(String path) {
        return path.contains("://") ? Uri.parse(path) : Uri.fromFile(new File(path));
    }
}
