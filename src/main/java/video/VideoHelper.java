package video;

import android.view.View;
import android.view.ViewGroup;

import java.util.Arrays;
import java.util.List;

import gl.VideoGlView;
import lut.LutProvider;
import media.ImageProvider;
import ratio.RatioOption;

/**
 * The preview's ratios and colour looks, and sizing a video view to a ratio.
 */
public final class VideoHelper {
    private static final List<ImageProvider> RATIOS = Arrays.asList(
            new RatioOption("1:1", 1.0f, 0),
            new RatioOption("16:9", 16 / 9f, 1),
            new RatioOption("9:16", 9 / 16f, 2),
            new RatioOption("4:5", 4 / 5f, 3),
            new RatioOption("4:3", 4 / 3f, 4));

    private static final List<ImageProvider> LOOKS = Arrays.asList(
            new LutProvider(0, "None"),
            new LutProvider(1, "Warm"),
            new LutProvider(2, "Cool"),
            new LutProvider(3, "Mono"),
            new LutProvider(4, "Sepia"));

    private VideoHelper() {
    }

    /** The aspect ratios, 1:1 first; a draft keeps the index of its ratio. */
    public static List<ImageProvider> getRatios() {
        return RATIOS;
    }

    /**
     * The colour looks the view can apply, the plain one first. The flags would add locked and
     * new looks; there are none, so every call gets the same list.
     */
    public static List<ImageProvider> loadLooks(boolean withLocked, boolean withNew) {
        return LOOKS;
    }

    /**
     * Sizes the view to the largest box of the ratio inside the square container, e.g. 1080
     * wide and 16:9 gives 1080x607.
     */
    public static void applyWhRatio(ViewGroup container, float whRatio, VideoGlView view) {
        int size = container.getWidth() > 0 ? container.getWidth()
                : container.getResources().getDisplayMetrics().widthPixels;
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = whRatio >= 1 ? size : Math.round(size * whRatio);
        params.height = whRatio >= 1 ? Math.round(size / whRatio) : size;
        view.setLayoutParams(params);
    }

    /** Sizes the container's child box to the largest one of the ratio inside width x height. */
    public static void fitToAspectRatio(View view, float width, float height, float whRatio,
                                        ViewGroup container) {
        ViewGroup.LayoutParams params = container.getLayoutParams();
        boolean widthBound = width / height < whRatio;
        params.width = Math.round(widthBound ? width : height * whRatio);
        params.height = Math.round(widthBound ? width / whRatio : height);
        container.setLayoutParams(params);
    }
}
