package media;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;

import app.generator.EditorApp;

public final class ExtractorHelper {
    private ExtractorHelper() {
    }

    /** Opens a file path, or a content:// or file:// uri given as text. */
    public static void setDataSource(MediaExtractor extractor, String path) throws IOException {
        if (path.startsWith("content:") || path.startsWith("file:")) {
            extractor.setDataSource(EditorApp.getContext(), Uri.parse(path), null);
        } else {
            extractor.setDataSource(path);
        }
    }

    /** Opens the uri in the player and prepares it, so its duration and seeks are ready. */
    public static void setDataSource(Context context, MediaPlayer player, Uri uri)
            throws IOException {
        player.setDataSource(context, uri);
        player.prepare();
    }
}
