/*
 * Builds a 44-byte little-endian WAV header from the given format and the PCM file's length, then
 * writes that header followed by a copy of the PCM bytes to the WAV file.
 */
package codec;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Wraps raw PCM as a WAV file.
 */
public final class WavWriter {
    private WavWriter() {
    }

    /** Writes the 44-byte RIFF/WAVE PCM header describing pcm, then its bytes, to wav. */
    public static void write(int sampleRate, int bitsPerSample, int channels, File pcm, File wav) {
        // The header's sizes come from the PCM file's current length, so the PCM must be fully
        // written before this call.
        int dataSize = (int) pcm.length();
        // For example, stereo 16-bit audio gives 2*16/8 = 4 bytes per frame, and at 44100 Hz a
        // byte rate of 176400.
        int blockAlign = channels * bitsPerSample / 8;
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // 36 + dataSize is the RIFF chunk size, counting everything after its first 8 bytes; 16 is
        // the fmt chunk length and 1 marks uncompressed PCM.
        header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataSize)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                .putShort((short) 1).putShort((short) channels).putInt(sampleRate)
                .putInt(sampleRate * blockAlign).putShort((short) blockAlign)
                .putShort((short) bitsPerSample)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataSize);
        try (InputStream in = new FileInputStream(pcm); OutputStream out = new FileOutputStream(wav)) {
            out.write(header.array());
            byte[] buffer = new byte[65536];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            // IO errors are rethrown unchecked, and a partly written WAV file is left behind.
            throw new IllegalStateException(e);
        }
    }
}
