package codec;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.IOException;

public final class MediaCodecHelper {
    private MediaCodecHelper() {
    }

    /** Index of the first audio (or video) track, or -1 when there is none. */
    public static int findTrack(MediaExtractor extractor, boolean isAudio) {
        String prefix = isAudio ? "audio/" : "video/";
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith(prefix)) {
                return i;
            }
        }
        return -1;
    }

    /** A decoder for the format's mime type, not yet configured. */
    public static MediaCodec createDecoder(MediaFormat format, String mime, StringBuilder log)
            throws IOException {
        MediaCodec decoder = MediaCodec.createDecoderByType(mime);
        log.append(" decoder:").append(decoder.getName());
        return decoder;
    }
}
