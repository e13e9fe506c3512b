package standin;

import android.media.AudioFormat;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.nio.ByteBuffer;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stands in for a device's media parser on audio tracks, where ShadowMediaExtractor gives every
 * sample time 0 and ignores seekTo. An audio track's bytes (registered with
 * ShadowMediaExtractor.addTrack) are taken as the PCM its decoder hands back (ShadowMediaCodec
 * passes them through), so samples are whole frames with their true times and seekTo lands on the
 * frame at the time asked. Other tracks behave as in ShadowMediaExtractor.
 */
@Implements(MediaExtractor.class)
public class ShadowPcmExtractor extends ShadowMediaExtractor {

    @Implementation
    @Override
    protected int readSampleData(ByteBuffer buffer, int offset) {
        int frame = frameSize();
        if (frame == 0 || positions()[getSampleTrackIndex()] >= data().length) {
            return super.readSampleData(buffer, offset);
        }
        int position = positions()[getSampleTrackIndex()];
        int size = Math.min(buffer.capacity() - offset, data().length - position) / frame * frame;
        buffer.position(offset);
        buffer.put(data(), position, size);
        ReflectionHelpers.<int[]>getField(this, "trackLastReadSize")[getSampleTrackIndex()] = size;
        return size;
    }

    @Implementation
    protected long getSampleTime() {
        int frame = frameSize();
        if (frame == 0) {
            return 0;
        }
        int position = positions()[getSampleTrackIndex()];
        return position >= data().length ? -1 : position / frame * 1000000L / sampleRate();
    }

    @Implementation
    protected void seekTo(long timeUs, int mode) {
        int frame = frameSize();
        if (frame != 0) {
            long frames = Math.max(0, timeUs) * sampleRate() / 1000000;
            positions()[getSampleTrackIndex()] = (int) Math.min(frames * frame, data().length);
        }
    }

    /** Bytes per frame of the selected audio track; 0 when no audio track is selected. */
    private int frameSize() {
        int track = getSampleTrackIndex();
        if (track < 0 || !getTrackFormat(track).getString(MediaFormat.KEY_MIME).startsWith("audio/")) {
            return 0;
        }
        MediaFormat format = getTrackFormat(track);
        int encoding = format.containsKey(MediaFormat.KEY_PCM_ENCODING)
                ? format.getInteger(MediaFormat.KEY_PCM_ENCODING) : AudioFormat.ENCODING_PCM_16BIT;
        int bytes = encoding == AudioFormat.ENCODING_PCM_8BIT ? 1
                : encoding == AudioFormat.ENCODING_PCM_FLOAT ? 4 : 2;
        return bytes * format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
    }

    private int sampleRate() {
        return getTrackFormat(getSampleTrackIndex()).getInteger(MediaFormat.KEY_SAMPLE_RATE);
    }

    private int[] positions() {
        return ReflectionHelpers.getField(this, "trackSampleReadPositions");
    }

    private byte[] data() {
        List<?> tracks = ReflectionHelpers.getField(this, "tracks");
        return ReflectionHelpers.getField(tracks.get(getSampleTrackIndex()), "sampleData");
    }
}
