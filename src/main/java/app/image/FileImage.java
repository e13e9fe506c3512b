/*
 * Serves one image file as an image source. It reports only its path, with no label, name, caption
 * or tag and an order of 0. The bitmap is decoded with ImageDecoder.decode(path, 4) on first
 * request and kept for later calls.
 */
package app.image;

import android.graphics.Bitmap;

import util.ImageDecoder;

public class FileImage implements ImageSource {
    private final String path;
    private Bitmap cachedBitmap;

    public FileImage(String path) {
        this.path = path;
    }

    @Override
    public String[] getPaths() {
        return new String[]{path};
    }

    @Override
    public String getLabel() {
        return null;
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public String getCaption() {
        return null;
    }

    @Override
    public String getTag() {
        return null;
    }

    @Override
    public int getOrder() {
        return 0;
    }

    @Override
    public Bitmap getBitmap() {
//        簡單的內存緩存，避免重複解碼同一張圖
        if(cachedBitmap==null) {
            // A null result leaves the cache empty, so the next call decodes again.
            cachedBitmap = ImageDecoder.decode(path, 4);
        }
        return cachedBitmap;
    }
}
