package media;

import android.graphics.Bitmap;

/**
 * An image choice offered by a panel or picker: its files, texts, place in the list and bitmap.
 */
public interface ImageProvider {
    String[] getPaths();

    String getLabel();

    String getName();

    String getCaption();

    String getTag();

    int getOrder();

    Bitmap getBitmap();
}
