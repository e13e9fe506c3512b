package item;

import android.graphics.Bitmap;

import overlay.StickerOverlay;

/**
 * An image file over the video, a sticker or a full-frame image layer; the preview draws its
 * bitmap as a texture.
 */
public class StickerOverlayItem extends StickerOverlay {
    private final Bitmap bitmap;

    public StickerOverlayItem(String path, Bitmap bitmap) {
        this.path = path;
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
