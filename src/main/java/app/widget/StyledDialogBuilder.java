package app.widget;

import android.content.Context;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * A Material dialog in the given theme overlay.
 */
public class StyledDialogBuilder extends MaterialAlertDialogBuilder {
    public StyledDialogBuilder(Context context, int style) {
        super(context, style);
    }
}
