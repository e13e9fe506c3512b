/*
 * String resource ids for the editor's exit dialog: its title, its message and the discard and
 * save button labels.
 */
package app.video.editor;

import app.generator.R;

/**
 * Strings of the editor's exit dialog.
 */
public final class EditorStrings {
    public static final int exitTitle = R.string.exit_title;
    public static final int exitMessage = R.string.exit_message;
    public static final int discardButton = R.string.discard;
    public static final int saveButton = R.string.save;

    private EditorStrings() {
    }
}
