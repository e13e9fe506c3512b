package util;

import android.content.Context;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import helpers.Dialogs;

public final class DialogFactory {
    public static final DialogFactory INSTANCE = new DialogFactory();

    private DialogFactory() {
    }

    /** A confirmation with a title and a message; the caller adds the buttons. */
    public MaterialAlertDialogBuilder createConfirmDialog(Context context, int titleRes, int messageRes) {
        return Dialogs.INSTANCE.create(context, titleRes, messageRes);
    }
}
