package overlay;

/**
 * A text drawn over the video with its style; a locked text stays out of the user's edits.
 */
public abstract class TextOverlay extends OverlayItem {
    protected String text;
    protected int textColor = 0xffffffff;
    protected int backgroundColor;
    protected int align;
    protected int fontResId;
    protected boolean locked;

    public String getText() {
        return text;
    }

    public int getTextColor() {
        return textColor;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public int getAlign() {
        return align;
    }

    public int getFontResId() {
        return fontResId;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }
}
