/*
 * Holds fixed drawable resource ids for the placeholder, play and pause icons as constants.
 */
package app.video.editor;

public final class DrawableIds {
    public static final int iconPlaceholder;
    public static final int iconPlay;
    public static final int iconPause;

    static {
        iconPlaceholder = 2131230902;
        iconPlay = 2131231144;
        iconPause = 2131231145;
    }
}
