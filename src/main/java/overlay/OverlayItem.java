package overlay;

/**
 * An item drawn over the video. x and y are the offsets of its center from the view's center and
 * baseWidth/baseHeight its unscaled size, all in pixels of a view viewWidth wide; rotation is in
 * radians.
 */
public abstract class OverlayItem {
    protected float x;
    protected float y;
    protected float baseWidth;
    protected float baseHeight;
    protected float scale = 1.0f;
    protected float rotation;
    protected float viewWidth;
    protected boolean rotatable = true;

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getBaseWidth() {
        return baseWidth;
    }

    public float getBaseHeight() {
        return baseHeight;
    }

    public float getScale() {
        return scale;
    }

    public float getRotation() {
        return rotation;
    }

    public float getViewWidth() {
        return viewWidth;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    /** Ignored while the item is not rotatable. */
    public void setRotation(float rotation) {
        if (rotatable) {
            this.rotation = rotation;
        }
    }

    /** A not rotatable item stays upright: its rotation becomes 0 and setRotation is ignored. */
    public void setRotatable(boolean rotatable) {
        this.rotatable = rotatable;
        if (!rotatable) {
            rotation = 0;
        }
    }

    public void setPosition(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public void setBaseSize(float width, float height) {
        baseWidth = width;
        baseHeight = height;
    }

    /** Moves and resizes the item with its view, keeping its place relative to the view. */
    public void setViewWidth(float width) {
        if (viewWidth > 0 && width > 0) {
            float factor = width / viewWidth;
            x *= factor;
            y *= factor;
            baseWidth *= factor;
            baseHeight *= factor;
        }
        viewWidth = width;
    }

    /** Whether a point, given like x and y, lies inside the scaled and rotated item. */
    public boolean contains(float px, float py) {
        double dx = px - x;
        double dy = py - y;
        double cos = Math.cos(-rotation);
        double sin = Math.sin(-rotation);
        double localX = dx * cos - dy * sin;
        double localY = dx * sin + dy * cos;
        return Math.abs(localX) <= baseWidth * scale / 2 && Math.abs(localY) <= baseHeight * scale / 2;
    }
}
