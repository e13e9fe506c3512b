package app.image;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import app.generator.R;
import media.ImageProvider;

/**
 * The images the app ships as drawables: stickers, blend images and frames. Each is written once to
 * a file under the cache dir, so it is handled like a picked file.
 */
public final class BundledImages {
    private static final int[] STICKERS = {R.drawable.sticker_yellow, R.drawable.sticker_pink,
            R.drawable.sticker_teal, R.drawable.sticker_brown};
    private static final int[] BLENDS = {R.drawable.blend_cyan, R.drawable.blend_indigo};
    private static final int[] FRAMES = {R.drawable.frame_lime, R.drawable.frame_black};

    private BundledImages() {
    }

    public static List<ImageProvider> stickers(Context context) {
        return load(context, STICKERS);
    }

    /** The images the effect panel blends over the video. */
    public static List<ImageProvider> blends(Context context) {
        return load(context, BLENDS);
    }

    /** The images the image-layer panel lays over the whole video. */
    public static List<ImageProvider> frames(Context context) {
        return load(context, FRAMES);
    }

    /** One FileImage per drawable; a drawable that cannot be written is left out. */
    private static List<ImageProvider> load(Context context, int[] ids) {
        File dir = new File(context.getCacheDir(), "bundled");
        dir.mkdirs();
        List<ImageProvider> images = new ArrayList<>();
        for (int id : ids) {
            File file = new File(dir, context.getResources().getResourceEntryName(id) + ".png");
            if (file.exists() || write(context, id, file)) {
                images.add(new FileImage(file.getPath()));
            }
        }
        return images;
    }

    /** Copies the drawable's bytes through a temporary file, so a failed copy leaves no file. */
    private static boolean write(Context context, int id, File file) {
        File tmp = new File(file.getPath() + ".tmp");
        try (InputStream in = context.getResources().openRawResource(id);
             OutputStream out = new FileOutputStream(tmp)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            tmp.delete();
            return false;
        }
        return tmp.renameTo(file);
    }
}
