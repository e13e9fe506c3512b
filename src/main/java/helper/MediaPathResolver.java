package helper;

import com.giphy.sdk.core.models.Media;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import util.FileUtils;

public final class MediaPathResolver {
    private MediaPathResolver() {
    }

    /** Copies the picked GIF or sticker into the app's cache; the copy's path. Not on the UI thread. */
    public static String resolve(Media media) throws IOException {
        String name = media.getFile().getName();
        File local = FileUtils.getCacheFile("gif_" + media.getId() + name.substring(name.lastIndexOf('.')));
        Files.copy(media.getFile().toPath(), local.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return local.getPath();
    }
}
