package util;

import android.content.Context;
import android.graphics.Point;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import helpers.UriUtils;
import model.VideoModel;

/**
 * Reads a video file's facts and does the arithmetic of clips and output sizes.
 */
public final class VideoInfoHelper {
    private VideoInfoHelper() {
    }

    /** A clip with a picture and a length. */
    public static boolean isValid(VideoModel model) {
        return model != null && model.width > 0 && model.height > 0 && model.lengthMs > 0;
    }

    /** The clip at a path (or a uri as text), untrimmed; sizes stay 0 when it has no video. */
    public static VideoModel createVideoModel(Context context, String path, StringBuilder log) {
        VideoModel model = readVideoModel(context, UriUtils.fromPath(path), log);
        model.path = path;
        return model;
    }

    public static VideoModel readVideoModel(Context context, Uri uri, StringBuilder log) {
        VideoModel model = new VideoModel();
        model.path = uri.toString();
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if ("file".equals(uri.getScheme())) {
                retriever.setDataSource(uri.getPath());
            } else {
                retriever.setDataSource(context, uri);
            }
            model.width = readInt(retriever, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            model.height = readInt(retriever, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            model.rotation = readInt(retriever, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            model.duration = readInt(retriever, MediaMetadataRetriever.METADATA_KEY_DURATION);
        } catch (Exception e) {
            log.append(" readVideoModel:").append(e.getMessage());
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                log.append(e.getMessage());
            }
        }
        model.lengthMs = (int) model.duration;
        model.endMs = model.lengthMs;
        if (model.width > 0 && model.height > 0) {
            model.ratio = model.rotation % 180 == 0
                    ? model.width * 1f / model.height : model.height * 1f / model.width;
        }
        log.append(" video:").append(model.width).append('x').append(model.height)
                .append(' ').append(model.duration).append("ms");
        return model;
    }

    private static int readInt(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value == null ? 0 : Integer.parseInt(value);
    }

    /** The trimmed clips' total in ms; offsets gets each clip's start on the joined timeline. */
    public static int computeTotalLength(VideoModel[] models, int[] offsets) {
        int total = 0;
        for (int i = 0; i < models.length; i++) {
            offsets[i] = total;
            total += models[i].endMs - models[i].startMs;
        }
        return total;
    }

    /**
     * The output size for a preferred shorter side, e.g. "720" at 16:9 gives 1280x720; both sides
     * even, as encoders want.
     */
    public static Point computeOutputSize(String shorterSide, float whRatio) {
        int side = Integer.parseInt(shorterSide);
        int longer = Math.round(side * (whRatio >= 1 ? whRatio : 1 / whRatio)) / 2 * 2;
        return whRatio >= 1 ? new Point(longer, side) : new Point(side, longer);
    }
}
