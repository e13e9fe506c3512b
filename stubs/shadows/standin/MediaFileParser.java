/*
 * Parses a real file by trying each of ExoPlayer's default extractors in turn. The first one whose
 * sniff accepts the file reads it to the end, and the file is reopened at whatever offset that
 * extractor asks to seek to. One Collector per track buffers the sample bytes and cuts each sample
 * out when its metadata arrives, and the collected formats become MediaFormats. An interrupt
 * during reading restarts the read, and the interrupt is restored afterwards.
 */
package standin;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.extractor.DefaultExtractorInput;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorInput;
import com.google.android.exoplayer2.extractor.ExtractorOutput;
import com.google.android.exoplayer2.extractor.PositionHolder;
import com.google.android.exoplayer2.extractor.SeekMap;
import com.google.android.exoplayer2.extractor.TrackOutput;
import com.google.android.exoplayer2.upstream.DataReader;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.exoplayer2.util.ParsableByteArray;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stands in for the device's media parser on a real file (MP4, WAV, ...): reads it with
 * ExoPlayer's extractors and gives each track's format and its samples (times, sync flags,
 * bytes) as a device's MediaExtractor would.
 */
final class MediaFileParser implements ExtractorOutput {
    private final List<Collector> collectors = new ArrayList<>();
    private long durationUs = C.TIME_UNSET;

    private MediaFileParser() {
    }

    /**
     * The file's tracks; IOException when no extractor reads it. A device's native parser does not
     * see Java interrupts, so ExoPlayer's reading is not stopped by one; the interrupt is kept.
     */
    static List<ExtractorStandIn.Track> parse(File file) throws IOException {
        boolean interrupted = Thread.interrupted();
        try {
            while (true) {
                try {
                    return read(file);
                } catch (InterruptedIOException e) {
                    interrupted = true;
                }
            }
        } finally {
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private static List<ExtractorStandIn.Track> read(File file) throws IOException {
        for (Extractor extractor : new DefaultExtractorsFactory().createExtractors()) {
            MediaFileParser parser = new MediaFileParser();
            FileDataSource source = new FileDataSource();
            try {
                ExtractorInput input = open(source, file, 0);
                if (!extractor.sniff(input)) {
                    continue;
                }
                input.resetPeekPosition();
                extractor.init(parser);
                PositionHolder seek = new PositionHolder();
                int result;
                while ((result = extractor.read(input, seek)) != Extractor.RESULT_END_OF_INPUT) {
                    if (result == Extractor.RESULT_SEEK) {
                        source.close();
                        input = open(source, file, seek.position);
                    }
                }
                return parser.tracks();
            } catch (EOFException e) {
                // not this extractor's format
            } finally {
                source.close();
            }
        }
        throw new IOException("Failed to instantiate extractor.");
    }

    private static ExtractorInput open(FileDataSource source, File file, long position) throws IOException {
        long length = source.open(new DataSpec(Uri.fromFile(file), position, C.LENGTH_UNSET));
        return new DefaultExtractorInput(source, position, position + length);
    }

    private List<ExtractorStandIn.Track> tracks() {
        List<ExtractorStandIn.Track> tracks = new ArrayList<>();
        for (Collector c : collectors) {
            Format f = c.format;
            MediaFormat format = new MediaFormat();
            format.setString(MediaFormat.KEY_MIME, f.sampleMimeType);
            if (f.width > 0) {
                format.setInteger(MediaFormat.KEY_WIDTH, f.width);
                format.setInteger(MediaFormat.KEY_HEIGHT, f.height);
                format.setInteger(MediaFormat.KEY_ROTATION, f.rotationDegrees);
            }
            if (f.sampleRate > 0) {
                format.setInteger(MediaFormat.KEY_SAMPLE_RATE, f.sampleRate);
                format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, f.channelCount);
            }
            if (f.pcmEncoding != Format.NO_VALUE) {
                format.setInteger(MediaFormat.KEY_PCM_ENCODING, f.pcmEncoding);
            }
            for (int i = 0; i < f.initializationData.size(); i++) {
                format.setByteBuffer("csd-" + i, ByteBuffer.wrap(f.initializationData.get(i)));
            }
            format.setLong(MediaFormat.KEY_DURATION, durationUs);
            tracks.add(new ExtractorStandIn.Track(format, c.samples));
        }
        return tracks;
    }

    @Override
    public TrackOutput track(int id, int type) {
        Collector collector = new Collector();
        collectors.add(collector);
        return collector;
    }

    @Override
    public void endTracks() {
    }

    @Override
    public void seekMap(SeekMap seekMap) {
        durationUs = seekMap.getDurationUs();
    }

    /** One track's format and samples; sample bytes arrive before their metadata. */
    private static final class Collector implements TrackOutput {
        final List<ExtractorStandIn.Sample> samples = new ArrayList<>();
        final ByteArrayOutputStream pending = new ByteArrayOutputStream();
        Format format;

        @Override
        public void format(Format format) {
            this.format = format;
        }

        @Override
        public int sampleData(DataReader input, int length, boolean allowEndOfInput, int part)
                throws IOException {
            byte[] buffer = new byte[length];
            int read = input.read(buffer, 0, length);
            if (read == C.RESULT_END_OF_INPUT) {
                if (allowEndOfInput) {
                    return read;
                }
                throw new EOFException();
            }
            pending.write(buffer, 0, read);
            return read;
        }

        @Override
        public void sampleData(ParsableByteArray data, int length, int part) {
            pending.write(data.getData(), data.getPosition(), length);
            data.skipBytes(length);
        }

        @Override
        public void sampleMetadata(long timeUs, int flags, int size, int offset, CryptoData crypto) {
            byte[] all = pending.toByteArray();
            int end = all.length - offset;
            // Only the key-frame flag is carried over, as SAMPLE_FLAG_SYNC, and the crypto data is
            // ignored, so unlike a device's MediaExtractor no sample is ever flagged as encrypted.
            samples.add(new ExtractorStandIn.Sample(timeUs,
                    (flags & C.BUFFER_FLAG_KEY_FRAME) != 0 ? MediaExtractor.SAMPLE_FLAG_SYNC : 0,
                    Arrays.copyOfRange(all, end - size, end)));
            pending.reset();
            pending.write(all, end, offset);
        }
    }
}
