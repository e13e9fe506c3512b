package app.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

public final class IntentHelper {
    private IntentHelper() {
    }

    /** A file of the app as a content uri other apps may read; other uris stay as they are. */
    public static Uri toContentUri(Context context, Uri uri) {
        if (!"file".equals(uri.getScheme())) {
            return uri;
        }
        return FileProvider.getUriForFile(context, context.getPackageName() + ".files",
                new File(uri.getPath()));
    }

    /** Lets the user pick an app to open the file with. */
    public static void openWith(Activity activity, Uri uri, String mime) {
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(toContentUri(activity, uri), mime)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, null));
    }
}
