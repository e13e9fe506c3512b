/*
 * Holds one aspect ratio as a label, a width-to-height ratio and a sort order, and serves it as an
 * ImageProvider with no files, picture, caption or tag.
 */
package ratio;

import android.graphics.Bitmap;

import media.ImageProvider;

/**
 * An aspect ratio the preview and the export can take, e.g. "16:9" with a ratio of 1.78.
 */
public class RatioOption implements ImageProvider {
    private final String label;
    /**
     * Width over height, e.g. 16 / 9 = 1.78.
     */
    private final float whRatio;
    private final int order;

    public RatioOption(String label, float whRatio, int order) {
        this.label = label;
        this.whRatio = whRatio;
        this.order = order;
    }

    public float getWhRatio() {
        return whRatio;
    }

    @Override
    public String[] getPaths() {
        // An empty array rather than null, so callers can check its length.
        return new String[0];
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public String getName() {
        return label;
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
        return order;
    }

    @Override
    public Bitmap getBitmap() {
        return null;
    }
}
