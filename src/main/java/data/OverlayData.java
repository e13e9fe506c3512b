/*
 * Captures an overlay item by dividing its position and base size by its view's width. Scale and
 * rotation are kept as they are. Text style is read only from a TextOverlay, the file path only
 * from a StickerOverlay. applyTo multiplies the stored values by a new width to place the item
 * again. The Parcel constructor and writeToParcel move every field in one matching order.
 */
package data;

import android.os.Parcel;
import android.os.Parcelable;

import overlay.OverlayItem;
import overlay.StickerOverlay;
import overlay.TextOverlay;

/**
 * A saved overlay: its kind, content and style, and its place in units of its view's width, so
 * a view or a video of another size can place it again.
 */
public class OverlayData implements Parcelable {
    public static final int KIND_TEXT = 1;
    public static final int KIND_STICKER = 2;
    public static final int KIND_IMAGE = 3;

    /**
     * An item that is neither a text nor a sticker stays KIND_IMAGE.
     */
    public int kind = KIND_IMAGE;
    public String text;
    public String path;
    public int textColor;
    public int backgroundColor;
    public int align;
    public int fontResId;
    public boolean locked;
    public float x;
    public float y;
    public float width;
    public float height;
    public float scale;
    public float rotation;

    public OverlayData(OverlayItem overlay) {
        // When the view's width is not yet known (0 or less), the unit is 1, so the stored values
        // stay in pixels rather than becoming infinite.
        float unit = overlay.getViewWidth() > 0 ? overlay.getViewWidth() : 1;
        // On a 1080 px view, x 270 is stored as 0.25; applyTo with a 720 px view puts it back at
        // 180.
        x = overlay.getX() / unit;
        y = overlay.getY() / unit;
        width = overlay.getBaseWidth() / unit;
        height = overlay.getBaseHeight() / unit;
        // Scale and rotation do not depend on the view's size, so they are stored without
        // division.
        scale = overlay.getScale();
        rotation = overlay.getRotation();
        if (overlay instanceof TextOverlay) {
            TextOverlay textOverlay = (TextOverlay) overlay;
            kind = KIND_TEXT;
            text = textOverlay.getText();
            textColor = textOverlay.getTextColor();
            backgroundColor = textOverlay.getBackgroundColor();
            align = textOverlay.getAlign();
            fontResId = textOverlay.getFontResId();
            locked = textOverlay.isLocked();
        } else if (overlay instanceof StickerOverlay) {
            kind = KIND_STICKER;
            path = ((StickerOverlay) overlay).getPath();
        }
    }

    /** Puts the saved place onto an item in a view viewWidth wide. */
    public void applyTo(OverlayItem overlay, float viewWidth) {
        // The item is given the new width, so an OverlayData made from it later divides by that
        // same width.
        overlay.setViewWidth(viewWidth);
        overlay.setPosition(x * viewWidth, y * viewWidth);
        overlay.setBaseSize(width * viewWidth, height * viewWidth);
        overlay.setScale(scale);
        overlay.setRotation(rotation);
    }

    /**
     * The fields are read in exactly the order writeToParcel writes them; a field added to one
     * must be added to the other at the same place.
     */
    protected OverlayData(Parcel in) {
        kind = in.readInt();
        text = in.readString();
        path = in.readString();
        textColor = in.readInt();
        backgroundColor = in.readInt();
        align = in.readInt();
        fontResId = in.readInt();
        // The boolean travels as an int, 1 or 0.
        locked = in.readInt() != 0;
        x = in.readFloat();
        y = in.readFloat();
        width = in.readFloat();
        height = in.readFloat();
        scale = in.readFloat();
        rotation = in.readFloat();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(kind);
        dest.writeString(text);
        dest.writeString(path);
        dest.writeInt(textColor);
        dest.writeInt(backgroundColor);
        dest.writeInt(align);
        dest.writeInt(fontResId);
        dest.writeInt(locked ? 1 : 0);
        dest.writeFloat(x);
        dest.writeFloat(y);
        dest.writeFloat(width);
        dest.writeFloat(height);
        dest.writeFloat(scale);
        dest.writeFloat(rotation);
    }

    @Override
    public int describeContents() {
        // Holds no file descriptors, so no content flags are set.
        return 0;
    }

    public static final Creator<OverlayData> CREATOR = new Creator<OverlayData>() {
        @Override
        public OverlayData createFromParcel(Parcel in) {
            return new OverlayData(in);
        }

        @Override
        public OverlayData[] newArray(int size) {
            return new OverlayData[size];
        }
    };
}
