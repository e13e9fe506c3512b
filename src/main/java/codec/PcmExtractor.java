/*
 * Reads the first audio track of a uri with MediaExtractor, feeds its samples to a MediaCodec
 * decoder, and writes the decoded PCM whose timestamps fall in [startUs, endUs) to a file. One
 * loop pumps input and output with short timeouts until the decoder signals end of stream or the
 * thread is interrupted. Content uris are resolved with the context kept by EditorApp, so its
 * onCreate must have run. IO failures surface as IllegalStateException, and the decoder and
 * extractor are released in the finally block.
 */
package codec;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import app.generator.EditorApp;

/**
 * Decodes the audio track of a file:// or content:// uri to raw PCM.
 */
public final class PcmExtractor {
    /**
     * Each dequeue waits at most 10 ms, so the loop rechecks interruption often.
     */
    private static final long TIMEOUT_US = 10000;

    private PcmExtractor() {
    }

    /**
     * Writes the decoded buffers with startUs <= pts < endUs to out, as the decoder hands them
     * back. Throws when the uri cannot be read or has no audio track.
     */
    public static void extract(Uri uri, File out, long startUs, long endUs, StringBuilder log) {
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec decoder = null;
        try (OutputStream os = new BufferedOutputStream(new FileOutputStream(out))) {
            extractor.setDataSource(EditorApp.getContext(), uri, null);
            int track = MediaCodecHelper.findTrack(extractor, true);
            if (track < 0) {
                throw new IOException("No audio track in " + uri);
            }
            MediaFormat format = extractor.getTrackFormat(track);
            extractor.selectTrack(track);
            // Seeks to the sync sample at or before startUs, so decoding may start early; output
            // before startUs is dropped by the time check below.
            extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            decoder = MediaCodecHelper.createDecoder(format, format.getString(MediaFormat.KEY_MIME), log);
            decoder.configure(format, null, null, 0);
            decoder.start();

            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            byte[] chunk = new byte[0];
            boolean inputDone = false;
            // An interrupt ends the loop without an exception and leaves a partial file.
            while (!Thread.currentThread().isInterrupted()) {
                if (!inputDone) {
                    int in = decoder.dequeueInputBuffer(TIMEOUT_US);
                    if (in >= 0) {
                        int size = extractor.readSampleData(decoder.getInputBuffer(in), 0);
                        long pts = extractor.getSampleTime();
                        // A negative size means no samples are left, and samples at or after endUs
                        // are never fed; either way one empty end-of-stream buffer is queued and
                        // input stops.
                        if (size < 0 || pts >= endUs) {
                            decoder.queueInputBuffer(in, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            decoder.queueInputBuffer(in, 0, size, pts, 0);
                            extractor.advance();
                        }
                    }
                }
                int outIndex = decoder.dequeueOutputBuffer(info, TIMEOUT_US);
                // Negative indexes, meaning try again or a format or buffer change, carry no data
                // and are skipped.
                if (outIndex < 0) {
                    continue;
                }
                // Empty buffers and buffers outside the window are released without being written.
                if (info.size > 0 && info.presentationTimeUs >= startUs && info.presentationTimeUs < endUs) {
                    ByteBuffer buffer = decoder.getOutputBuffer(outIndex);
                    // The copy array only grows and is reused for each output buffer.
                    if (chunk.length < info.size) {
                        chunk = new byte[info.size];
                    }
                    buffer.get(chunk, 0, info.size);
                    os.write(chunk, 0, info.size);
                }
                decoder.releaseOutputBuffer(outIndex, false);
                // Checked after writing, so a last buffer that carries both data and the end flag
                // is still written.
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    break;
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } finally {
            if (decoder != null) {
                decoder.release();
            }
            extractor.release();
        }
    }
}
