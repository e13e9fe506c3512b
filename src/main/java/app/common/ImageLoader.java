/*
 * Turns a file uri into a bitmap, decoding image files directly and taking a frame from video
 * files through MediaMetadataRetriever.
 */
package app.common;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import util.ImageDecoder;

public final class ImageLoader {
    private ImageLoader() {
    }

    /** A picture of the file: a video's first frame, or the image itself. */
    public static Bitmap loadThumbnail(Uri uri, boolean isVideo) {
        if (!isVideo) {
            return ImageDecoder.decode(uri.getPath(), 1);
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uri.getPath());
            return retriever.getFrameAtTime();
        } finally {
            // The retriever is released even when reading the frame throws, and an error from
            // release is only printed, so it cannot replace the returned bitmap or the original
            // exception.
            try {
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
