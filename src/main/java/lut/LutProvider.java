/*
 * Builds a 256x16 colour look-up table bitmap for one look id and offers it as an image choice
 * whose tag and list order both come from that id. getBitmap fills the strip once, running every
 * one of the 4096 grid colours through map, and caches the result so later calls return the same
 * bitmap. The text getters return the label, and getPaths is empty because the table is computed
 * rather than loaded from a file.
 */
package lut;

import android.graphics.Bitmap;

import media.ImageProvider;

/**
 * A colour look-up table: a 256x16 strip of sixteen 16x16 slices, blue picking the slice, red
 * the column and green the row. Id 0 leaves colours as they are.
 */
public class LutProvider implements ImageProvider {
    private final int lutId;
    private final String label;
    private Bitmap bitmap;

    public LutProvider(int lutId, String label) {
        this.lutId = lutId;
        this.label = label;
    }

    public int getLutId() {
        return lutId;
    }

    /** The table's output for one input colour, channels 0..1. */
    private float[] map(float r, float g, float b) {
        // Luma weights; only the mono and sepia cases use this value.
        float gray = 0.299f * r + 0.587f * g + 0.114f * b;
        switch (lutId) {
            // Boosted channels go through Math.min so they stay within 0..1 and the packed byte
            // cannot exceed 255. For example, warm on white gives red 1.15, clamped to 1 (255),
            // and blue 0.85 (217).
            case 1: // warm
                return new float[]{Math.min(1, r * 1.15f), g, b * 0.85f};
            case 2: // cool
                return new float[]{r * 0.85f, g, Math.min(1, b * 1.15f)};
            case 3: // mono
                return new float[]{gray, gray, gray};
            case 4: // sepia
                return new float[]{Math.min(1, gray * 1.07f), gray * 0.74f, gray * 0.43f};
            // Any id other than 1 to 4 falls through here as the identity, not only id 0.
            default:
                return new float[]{r, g, b};
        }
    }

    @Override
    public synchronized Bitmap getBitmap() {
        // Synchronized so that concurrent first calls build and store the bitmap only once.
        if (bitmap == null) {
            int[] pixels = new int[256 * 16];
            for (int b = 0; b < 16; b++) {
                for (int g = 0; g < 16; g++) {
                    for (int r = 0; r < 16; r++) {
                        // Grid steps of /15 reach exactly 1.0 at index 15, so the table covers
                        // both ends of each channel.
                        float[] c = map(r / 15f, g / 15f, b / 15f);
                        // Row g and column b*16+r. For example, r=3, g=2, b=5 lands at
                        // 2*256+5*16+3 = 595.
                        pixels[g * 256 + b * 16 + r] = 0xff000000 | Math.round(c[0] * 255) << 16
                                | Math.round(c[1] * 255) << 8 | Math.round(c[2] * 255);
                    }
                }
            }
            bitmap = Bitmap.createBitmap(pixels, 256, 16, Bitmap.Config.ARGB_8888);
        }
        return bitmap;
    }

    @Override
    public String[] getPaths() {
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
        return String.valueOf(lutId);
    }

    @Override
    public int getOrder() {
        return lutId;
    }
}
