package dialogs;

import android.content.Context;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.generator.ThemeResources;

/**
 * A Material dialog in the app's dialog theme.
 */
public class DialogBuilder extends MaterialAlertDialogBuilder {
    public DialogBuilder(Context context) {
        super(context, ThemeResources.dialog_theme);
    }
}
