/*
 * Holds fixed layout resource ids for the editor and preview screens as constants.
 */
package app.video.editor;

public final class LayoutIds {
    public static final int activityEditorLayout;
    public static final int activityPreviewLayout;

    static {
        activityEditorLayout = 2131558484;
        activityPreviewLayout = 2131558490;
    }
}
