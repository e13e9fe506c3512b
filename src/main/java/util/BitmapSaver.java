/*
 * Writes a bitmap to a path as PNG and turns a false return from compress into an IOException; the
 * stream is closed in either case.
 */
package util;

import android.graphics.Bitmap;

import java.io.FileOutputStream;
import java.io.IOException;

public final class BitmapSaver {
    private BitmapSaver() {
    }

    /** Writes the bitmap as a PNG file. */
    public static void saveBitmap(Bitmap bitmap, String path) throws IOException {
        try (FileOutputStream out = new FileOutputStream(path)) {
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                throw new IOException("Cannot write " + path);
            }
        }
    }
}
