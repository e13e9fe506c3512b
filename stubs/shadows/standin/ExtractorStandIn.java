package standin;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.util.DataSource;

/**
 * Stands in for the device's media parser behind MediaExtractor. A test registers what the parser
 * reads from a file: each track's format and its samples in decode order, with their times and
 * sync flags. The extractor then walks them as a device does: one sample per read, seekTo lands
 * on the sync sample before the time, and past the last sample the track index and time are -1.
 * (Robolectric's own shadow hands out a track as one block of bytes with every sample time 0.)
 * A file that is not registered is read from disk as a device reads it (MediaFileParser). One
 * track is read at a time.
 */
@Implements(MediaExtractor.class)
public class ExtractorStandIn {
    /** One sample as the parser reads it from the file. */
    public static final class Sample {
        final long timeUs;
        final int flags;
        final byte[] data;

        public Sample(long timeUs, int flags, byte[] data) {
            this.timeUs = timeUs;
            this.flags = flags;
            this.data = data;
        }
    }

    static final class Track {
        final MediaFormat format;
        final List<Sample> samples;

        Track(MediaFormat format, List<Sample> samples) {
            this.format = format;
            this.samples = samples;
        }
    }

    private static final Map<DataSource, List<Track>> FILES = new ConcurrentHashMap<>();

    private List<Track> tracks;
    private List<Sample> samples = new ArrayList<>();
    private int selected = -1;
    private int position;

    /** Adds a track to the file opened as source (a path, a Uri and a descriptor differ). */
    public static void addTrack(DataSource source, MediaFormat format, List<Sample> samples) {
        FILES.computeIfAbsent(source, s -> new ArrayList<>()).add(new Track(format, samples));
    }

    /** Forgets the registered files; tests call it, since Robolectric resets only its own shadows. */
    public static void reset() {
        FILES.clear();
    }

    private void open(DataSource source, String path) throws IOException {
        tracks = FILES.get(source);
        if (tracks == null && path != null && new File(path).isFile()) {
            tracks = MediaFileParser.parse(new File(path));
        }
        if (tracks == null) {
            throw new IOException("Failed to instantiate extractor.");
        }
    }

    @Implementation
    protected void setDataSource(String path) throws IOException {
        open(DataSource.toDataSource(path), path);
    }

    @Implementation
    protected void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException {
        open(DataSource.toDataSource(context, uri, headers),
                "file".equals(uri.getScheme()) ? uri.getPath() : null);
    }

    @Implementation
    protected int getTrackCount() {
        return tracks.size();
    }

    @Implementation
    protected MediaFormat getTrackFormat(int index) {
        return new MediaFormat(tracks.get(index).format);
    }

    @Implementation
    protected void selectTrack(int index) {
        selected = index;
        samples = tracks.get(index).samples;
        position = 0;
    }

    /** The jobs seek to the last sync sample at or before timeUs (the first one when none is). */
    @Implementation
    protected void seekTo(long timeUs, int mode) {
        if (mode != MediaExtractor.SEEK_TO_PREVIOUS_SYNC) {
            throw new UnsupportedOperationException("seek mode " + mode + " is not stood in for");
        }
        int found = -1;
        for (int i = 0; i < samples.size(); i++) {
            Sample s = samples.get(i);
            if ((s.flags & MediaExtractor.SAMPLE_FLAG_SYNC) != 0 && (s.timeUs <= timeUs || found < 0)) {
                found = i;
            }
        }
        position = found < 0 ? samples.size() : found;
    }

    @Implementation
    protected boolean advance() {
        if (position < samples.size()) {
            position++;
        }
        return position < samples.size();
    }

    @Implementation
    protected int readSampleData(ByteBuffer buffer, int offset) {
        if (position >= samples.size()) {
            return -1;
        }
        byte[] data = samples.get(position).data;
        if (buffer.capacity() - offset < data.length) {
            throw new IllegalArgumentException("sample of " + data.length + " bytes does not fit");
        }
        buffer.limit(offset + data.length);
        buffer.position(offset);
        buffer.put(data);
        buffer.position(offset);
        return data.length;
    }

    @Implementation
    protected int getSampleTrackIndex() {
        return position < samples.size() ? selected : -1;
    }

    @Implementation
    protected long getSampleTime() {
        return position < samples.size() ? samples.get(position).timeUs : -1;
    }

    @Implementation
    protected int getSampleFlags() {
        return position < samples.size() ? samples.get(position).flags : -1;
    }
}
