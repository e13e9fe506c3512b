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

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    /** 0 left, 1 centre, 2 right. */
    public void setAlign(int align) {
        this.align = align;
    }

    /** A res/font resource; 0 is the default font. */
    public void setFontResId(int fontResId) {
        this.fontResId = fontResId;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }
}
