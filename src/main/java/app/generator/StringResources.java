/*
 * Constants for the editor dialogs' string resources: the GIF dialog's title and the exit
 * confirmation's title and message.
 */
package app.generator;

/**
 * Strings of the editor's dialogs.
 */
public final class StringResources {
    public static final int gif_dialog_title = R.string.gif_dialog_title;
    public static final int confirm_exit_title = R.string.confirm_exit_title;
    public static final int confirm_exit_message = R.string.confirm_exit_message;

    private StringResources() {
    }
}
