package pcm;

import android.content.Context;
import android.database.Cursor;
import android.media.AudioFormat;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Pair;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import app.generator.EditorApp;
import codec.MediaCodecHelper;
import model.AudioClip;

/**
 * PCM work for the mixer (format, channels, sample rate) and the facts of a music file for the
 * editor. Sample data is 16-bit little endian unless named otherwise.
 */
public final class PcmProcessor {
    private PcmProcessor() {
    }

    /**
     * The AudioFormat encoding whose bytes per sample fit pcmBytes for the clip's rate, channels
     * and durationUs: 16-bit, 8-bit or float; 0 when none fits.
     */
    public static int detectFormat(long pcmBytes, AudioClip audio, long durationUs) {
        double samples = durationUs * (double) audio.sampleRate * audio.channels / 1e6;
        long bytesPerSample = samples > 0 ? Math.round(pcmBytes / samples) : 0;
        if (bytesPerSample == 2) {
            return AudioFormat.ENCODING_PCM_16BIT;
        } else if (bytesPerSample == 1) {
            return AudioFormat.ENCODING_PCM_8BIT;
        } else if (bytesPerSample == 4) {
            return AudioFormat.ENCODING_PCM_FLOAT;
        }
        return 0;
    }

    /** Rewrites 8-bit (unsigned) or float PCM as 16-bit. */
    public static void convertFormat(File in, File out, int format) throws IOException {
        if (format != AudioFormat.ENCODING_PCM_8BIT && format != AudioFormat.ENCODING_PCM_FLOAT) {
            throw new IllegalArgumentException("format " + format);
        }
        try (DataInputStream is = open(in); OutputStream os = create(out)) {
            while (true) {
                if (format == AudioFormat.ENCODING_PCM_8BIT) {
                    writeSample(os, (is.readUnsignedByte() - 128) << 8);
                } else {
                    float value = Float.intBitsToFloat(Integer.reverseBytes(is.readInt()));
                    writeSample(os, Math.round(Math.max(-1f, Math.min(1f, value)) * 32767));
                }
            }
        } catch (EOFException end) {
            // every sample read
        }
    }

    /**
     * Output channel c is the mean of input channels c % from, c % from + to, ... below from:
     * stereo to mono averages, mono to stereo copies.
     */
    public static void convertChannels(File in, File out, int from, int to) throws IOException {
        short[] frame = new short[from];
        try (DataInputStream is = open(in); OutputStream os = create(out)) {
            while (readFrame(is, frame)) {
                for (int c = 0; c < to; c++) {
                    int sum = 0;
                    int count = 0;
                    for (int i = c % from; i < from; i += to) {
                        sum += frame[i];
                        count++;
                    }
                    writeSample(os, sum / count);
                }
            }
        }
    }

    /** Resamples from fromRate to toRate by linear interpolation between neighbouring frames. */
    public static void resample(File in, File out, int fromRate, int toRate, int channels)
            throws IOException {
        short[] a = new short[channels];
        short[] b = new short[channels];
        try (DataInputStream is = open(in); OutputStream os = create(out)) {
            boolean hasA = readFrame(is, a);
            boolean hasB = hasA && readFrame(is, b);
            long index = 0;
            for (long k = 0; ; k++) {
                double pos = (double) k * fromRate / toRate;
                while (hasA && pos >= index + 1) {
                    short[] t = a;
                    a = b;
                    b = t;
                    hasA = hasB;
                    hasB = hasA && readFrame(is, b);
                    index++;
                }
                if (!hasA) {
                    break;
                }
                for (int c = 0; c < channels; c++) {
                    int next = hasB ? b[c] : a[c];
                    writeSample(os, (int) Math.round(a[c] + (next - a[c]) * (pos - index)));
                }
            }
        }
    }

    /** A clip with the lowest channel count and sample rate among the clips that have audio. */
    public static AudioClip computeParams(List<AudioClip> clips, StringBuilder log) {
        AudioClip params = new AudioClip();
        for (AudioClip clip : clips) {
            if (!clip.hasAudio) {
                continue;
            }
            if (clip.channels > 0 && (params.channels == 0 || clip.channels < params.channels)) {
                params.channels = clip.channels;
            }
            if (clip.sampleRate > 0 && (params.sampleRate == 0 || clip.sampleRate < params.sampleRate)) {
                params.sampleRate = clip.sampleRate;
            }
        }
        return params;
    }

    /**
     * The file's title tag, else its display name or last path segment; first tells whether any
     * was found.
     */
    public static Pair<Boolean, String> getAudioTitle(Context context, Uri uri, StringBuilder log) {
        String title = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, uri);
            title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        } catch (Exception e) {
            log.append(" title:").append(e.getMessage());
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                log.append(" release:").append(e.getMessage());
            }
        }
        if (TextUtils.isEmpty(title) && "content".equals(uri.getScheme())) {
            try (Cursor cursor = context.getContentResolver().query(
                    uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    title = cursor.getString(0);
                }
            } catch (Exception e) {
                log.append(" name:").append(e.getMessage());
            }
        }
        if (TextUtils.isEmpty(title)) {
            title = uri.getLastPathSegment();
        }
        return new Pair<>(!TextUtils.isEmpty(title), title);
    }

    /**
     * The uri's first audio track: rate, channels and duration; valid when the track has a
     * positive duration. Never throws.
     */
    public static AudioClip parseAudioClip(Uri uri, StringBuilder log) {
        AudioClip clip = new AudioClip();
        clip.uri = uri;
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(EditorApp.getContext(), uri, null);
            int track = MediaCodecHelper.findTrack(extractor, true);
            if (track >= 0) {
                MediaFormat format = extractor.getTrackFormat(track);
                clip.hasAudio = true;
                clip.sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                clip.channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                if (format.containsKey(MediaFormat.KEY_DURATION)) {
                    clip.durationUs = format.getLong(MediaFormat.KEY_DURATION);
                }
                clip.valid = clip.durationUs > 0;
            }
        } catch (Exception e) {
            log.append(" parseAudioClip:").append(e.getMessage());
            clip.valid = false;
        } finally {
            extractor.release();
        }
        return clip;
    }

    private static DataInputStream open(File file) throws IOException {
        return new DataInputStream(new BufferedInputStream(new FileInputStream(file), 65536));
    }

    private static OutputStream create(File file) throws IOException {
        return new BufferedOutputStream(new FileOutputStream(file), 65536);
    }

    /** Reads one frame of 16-bit samples; false at the end of the data. */
    private static boolean readFrame(DataInputStream is, short[] frame) throws IOException {
        try {
            for (int c = 0; c < frame.length; c++) {
                frame[c] = Short.reverseBytes(is.readShort());
            }
            return true;
        } catch (EOFException end) {
            return false;
        }
    }

    private static void writeSample(OutputStream os, int value) throws IOException {
        os.write(value & 0xff);
        os.write((value >> 8) & 0xff);
    }
}
