package app.dialog;

import android.content.Context;
import android.os.Message;

import dialogs.DialogBuilder;

/**
 * A question with two buttons; the button pressed is sent back in the message's arg1
 * (DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE).
 */
public class ConfirmDialog {
    private final DialogBuilder builder;

    public ConfirmDialog(Context context, int title, int message, int negative, int positive,
                         Message reply) {
        builder = new DialogBuilder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setNegativeButton(negative, (dialog, which) -> send(reply, which));
        builder.setPositiveButton(positive, (dialog, which) -> send(reply, which));
    }

    private static void send(Message reply, int which) {
        reply.arg1 = which;
        reply.sendToTarget();
    }

    public void show() {
        builder.show();
    }
}
