package overlay;

/**
 * An image file drawn over the video.
 */
public abstract class StickerOverlay extends OverlayItem {
    protected String path;

    public String getPath() {
        return path;
    }
}
