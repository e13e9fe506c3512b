/*
 * Constants for the editor and export screens' layout resource ids; activityMedia holds the
 * activity_editor layout.
 */
package app.generator;

/**
 * Layouts of the editor and export screens.
 */
public final class LayoutResources {
    public static final int activityMedia = R.layout.activity_editor;
    public static final int toolbar_content = R.layout.toolbar_content;
    public static final int activity_generator = R.layout.activity_generator;
    public static final int video_player_container = R.layout.video_player_container;

    private LayoutResources() {
    }
}
