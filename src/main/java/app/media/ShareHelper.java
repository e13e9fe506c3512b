/*
 * Sends a video to another app through the system share chooser, first turning file uris into
 * content uris the receiver can read.
 */
package app.media;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import app.common.IntentHelper;

public final class ShareHelper {
    private ShareHelper() {
    }

    /** Lets the user pick an app to send the video to. */
    public static void shareVideo(Activity activity, Uri uri, StringBuilder log) {
        // The original uri, before any conversion, is appended to the caller's log.
        log.append(" share:").append(uri);
        Intent intent = new Intent(Intent.ACTION_SEND)
                .setType("video/*")
                .putExtra(Intent.EXTRA_STREAM, IntentHelper.toContentUri(activity, uri))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, null));
    }
}
