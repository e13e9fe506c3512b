package util;

import android.content.res.AssetFileDescriptor;
import android.net.Uri;

import java.io.File;

import app.generator.EditorApp;

public final class FileUtils {
    private FileUtils() {
    }

    public static File getCacheFile(String name) {
        return new File(EditorApp.getContext().getCacheDir(), name);
    }

    /** A file in the app's folder dir, created on demand; fresh drops what the file held. */
    public static File getFile(String dir, String name, boolean fresh) {
        File folder = new File(EditorApp.getContext().getExternalFilesDir(null), dir);
        folder.mkdirs();
        File file = new File(folder, name);
        if (fresh && file.exists()) {
            file.delete();
        }
        return file;
    }

    /** Size in bytes, or -1 when the uri cannot be opened. */
    public static long getFileSize(Uri uri) {
        if (uri == null) {
            return -1;
        }
        if ("file".equals(uri.getScheme()) || uri.getScheme() == null) {
            return new File(uri.getPath()).length();
        }
        try (AssetFileDescriptor afd = EditorApp.getContext().getContentResolver()
                .openAssetFileDescriptor(uri, "r")) {
            return afd == null ? -1 : afd.getLength();
        } catch (Exception e) {
            return -1;
        }
    }

    /** The path of a file uri, otherwise the uri as text. */
    public static String formatUri(Uri uri) {
        if (uri == null) {
            return "";
        }
        return "file".equals(uri.getScheme()) ? uri.getPath() : uri.toString();
    }
}
