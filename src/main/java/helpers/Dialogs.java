package helpers;

import android.content.Context;

import dialogs.DialogBuilder;

public final class Dialogs {
    public static final Dialogs INSTANCE = new Dialogs();

    private Dialogs() {
    }

    /** A dialog with a title and a message, buttons left to the caller. */
    public DialogBuilder create(Context context, int titleRes, int messageRes) {
        DialogBuilder builder = new DialogBuilder(context);
        builder.setTitle(titleRes);
        builder.setMessage(messageRes);
        return builder;
    }
}
