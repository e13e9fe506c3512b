package app.generator;

/**
 * Layouts of the editor screen.
 */
public final class LayoutResources {
    public static final int activityMedia = R.layout.activity_editor;
    public static final int toolbar_content = R.layout.toolbar_content;

    private LayoutResources() {
    }
}
