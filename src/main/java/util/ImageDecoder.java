package util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class ImageDecoder {
    private ImageDecoder() {
    }

    /** Decodes the file at 1/sampleSize of its width and height; null when it is no image. */
    public static Bitmap decode(String path, int sampleSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }
}
