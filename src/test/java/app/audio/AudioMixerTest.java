/*
 * Checks the WAV files that AudioMixer writes, using PCM music files built in memory and
 * registered as extractable tracks under file URIs. pcm fills interleaved 16-bit frames, and clip
 * registers a track and fills an AudioClip's fields. mix runs mixAll on a two-thread pool, checks
 * the 44-byte WAV header and returns the samples. The lengths asserted show that mode 1 plays
 * clips one after another and mode 2 lays later clips over the first, whose length the output
 * keeps. Tracks registered in one test are cleared after it, so they are not there in the next.
 */
package app.audio;

import static java.nio.ByteOrder.LITTLE_ENDIAN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioFormat;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import androidx.test.core.app.ApplicationProvider;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import model.AudioClip;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import pcm.PcmProcessor;
import standin.ExtractorStandIn;

@RunWith(RobolectricTestRunner.class)
public class AudioMixerTest {
    private final Context context = ApplicationProvider.getApplicationContext();

    @After
    public void forgetFiles() {
        // Clears every track registered through clip, so a file name reused by a later test is
        // read afresh, or reads as missing when that test gives no data.
        ExtractorStandIn.reset();
    }

    /** 16-bit frames holding the given channel values. */
    private static ByteBuffer pcm(int frames, int... values) {
        // Two bytes per value per frame: pcm(4096, 1000, 3000) gives 4096 stereo frames in 16384
        // bytes, left 1000 and right 3000. The buffer comes back positioned at its end, and
        // callers use its array().
        ByteBuffer b = ByteBuffer.allocate(frames * values.length * 2).order(LITTLE_ENDIAN);
        for (int i = 0; i < frames * values.length; i++) {
            b.putShort((short) values[i % values.length]);
        }
        return b;
    }

    /** A music file the phone reads as a PCM track (none when data is null), and its clip. */
    private AudioClip clip(String name, int rate, int channels, int encoding, byte[] data,
                           long startUs, long endUs) {
        AudioClip clip = new AudioClip();
        clip.uri = Uri.fromFile(new File("/sdcard/Music", name));
        if (data != null) {
            MediaFormat format = MediaFormat.createAudioFormat("audio/raw", rate, channels);
            format.setInteger(MediaFormat.KEY_PCM_ENCODING, encoding);
            // Bytes per sample follow the encoding: 1 for 8-bit, 4 for float and 2 otherwise.
            int bytes = encoding == AudioFormat.ENCODING_PCM_8BIT ? 1
                    : encoding == AudioFormat.ENCODING_PCM_FLOAT ? 4 : 2;
            // Duration in microseconds is bytes over bytes per second: 16384 bytes at 8 kHz stereo
            // 16-bit is 1e6 * 16384 / 32000 = 512000.
            format.setLong(MediaFormat.KEY_DURATION, 1000000L * data.length / (rate * channels * bytes));
            // the parser reads the track as samples of 64 frames, each with its time
            List<ExtractorStandIn.Sample> samples = new ArrayList<>();
            // Each 64-frame sample starts at i * 64 / rate seconds, which is 8000 µs apart at 8
            // kHz. Math.min shortens the last sample when the data does not fill it.
            int sampleBytes = 64 * channels * bytes;
            for (int i = 0; i * sampleBytes < data.length; i++) {
                samples.add(new ExtractorStandIn.Sample(i * 64 * 1000000L / rate, MediaExtractor.SAMPLE_FLAG_SYNC,
                        Arrays.copyOfRange(data, i * sampleBytes, Math.min(data.length, (i + 1) * sampleBytes))));
            }
            ExtractorStandIn.addTrack(DataSource.toDataSource(context, clip.uri, null), format, samples);
        }
        // Set even when data is null, so a clip with no registered track still looks valid and
        // audible, and only the mixer's own read of the file fails.
        clip.hasAudio = clip.valid = true;
        clip.sampleRate = rate;
        clip.channels = channels;
        clip.startTime = startUs;
        clip.endTime = endUs;
        return clip;
    }

    private AudioClip clip16(String name, int rate, int channels, ByteBuffer data, long startUs, long endUs) {
        return clip(name, rate, channels, AudioFormat.ENCODING_PCM_16BIT, data == null ? null : data.array(),
                startUs, endUs);
    }

    /** Mixes as the app does, checks the WAV header, and gives the samples (null for no WAV). */
    private static short[] mix(int mode, boolean fade, int channels, AudioClip... clips) throws Exception {
        ExecutorService pool = Executors.newFixedThreadPool(2);
        // The same flag is passed for both fade arguments, so one boolean turns on fading at both
        // ends.
        File wav = new AudioMixer(Arrays.asList(clips), pool, mode, fade, fade).mixAll();
        pool.shutdown();
        if (wav == null) {
            return null;
        }
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(LITTLE_ENDIAN);
        assertEquals(0x46464952, b.getInt(0));  // "RIFF"
        // RIFF chunk size is the file length minus the 8 bytes of "RIFF" and the size field
        // itself. Offset 40 below likewise holds the data length, which is everything after the
        // 44-byte header.
        assertEquals(b.capacity() - 8, b.getInt(4));
        assertEquals(1, b.getShort(20));
        assertEquals(channels, b.getShort(22));
        // Output is always 8 kHz 16-bit here: every test mixes down to the lowest rate among its
        // clips, and byte rate and block align follow as 8000 * channels * 2 and channels * 2.
        assertEquals(8000, b.getInt(24));
        assertEquals(8000 * channels * 2, b.getInt(28));
        assertEquals(channels * 2, b.getShort(32));
        assertEquals(16, b.getShort(34));
        assertEquals(b.capacity() - 44, b.getInt(40));
        short[] samples = new short[(b.capacity() - 44) / 2];
        b.position(44);
        b.asShortBuffer().get(samples);
        return samples;
    }

    @Test
    public void mixesClipsInTurnAndOnTopAtTheLowestRateAndChannels() throws Exception {
        // 0.512 s at 8 kHz stereo; then 0.256 s from the middle of a 1.024 s clip at 16 kHz.
        ByteBuffer first = pcm(4096, 1000, 3000);
        // 16384 frames at 16 kHz is 1.024 s. The first 8192 frames (0.512 s) are then overwritten
        // with -5000, so those values showing up in the output would mean b's start time was
        // ignored.
        ByteBuffer second = pcm(16384, 6000, 2000);
        second.position(0);
        second.put(pcm(8192, -5000, -5000).array());
        AudioClip a = clip16("a.wav", 8000, 2, first, 0, 512000);
        AudioClip b = clip16("b.wav", 16000, 2, second, 512000, 768000);
        b.volume = 0.5f;
        short[] s = mix(1, false, 2, a, b);
        // a gives 4096 frames, and b's 0.256 s from 512000 to 768000 µs, resampled to 8 kHz, gives
        // 2048 frames, all stereo.
        assertEquals(2 * (4096 + 2048), s.length);
        assertEquals(1000, s[0]);
        assertEquals(3000, s[1]);
        assertEquals(3000, s[2 * 4095 + 1]);
        // b's 6000 and 2000 at volume 0.5 come out as 3000 and 1000, with no -5000 from its first
        // half.
        assertEquals(3000, s[2 * 4096]);
        assertEquals(1000, s[2 * 4096 + 1]);
        assertEquals(1000, s[s.length - 1]);

        // On top of a 0.512 s mono clip: b (mono 4000) for 0.256 s, repeated, weights 1:3, fades.
        AudioClip m = clip16("m.wav", 8000, 1, pcm(4096, 1000), 0, 512000);
        b.volume = 3;
        b.isRepeat = true;
        s = mix(2, true, 1, m, b);
        assertEquals(4096, s.length);
        assertTrue(s[0] < 100);
        // b is downmixed to mono as (6000 + 2000) / 2 = 4000 and weighed against m's 1000: (1 *
        // 1000 + 3 * 4000) / 4 = 3250. Frame 3000 lies past b's 2048 frames, so the same value
        // there shows the repeat.
        assertEquals(3250, s[1000]);
        assertEquals(3250, s[3000]);
        // With fading on, the first frame is near silence and the last frame reaches 0.
        assertEquals(0, s[4095]);
    }

    @Test
    public void noWavWhenNoClipHasAudioOrEveryClipFailed() throws Exception {
        AudioClip silent = clip16("silent.mp4", 8000, 1, null, 0, 512000);
        silent.hasAudio = false;
        assertNull(mix(1, false, 1, silent));
        // broken.wav has no track registered, so reading it fails and, as the only clip, leaves
        // nothing to write.
        assertNull(mix(2, false, 1, clip16("broken.wav", 8000, 1, null, 0, 512000)));
    }

    @Test
    public void failedClipIsSilenceInTurnAndLeftOutOnTop() throws Exception {
        AudioClip broken = clip16("broken.wav", 8000, 1, null, 0, 256000);
        AudioClip m = clip16("m.wav", 8000, 1, pcm(4096, 1000), 0, 512000);
        short[] s = mix(1, false, 1, broken, m);
        assertEquals(2048 + 4096, s.length);
        // In turn, the failed 0.256 s clip still takes 2048 frames, all zero, before m starts at
        // frame 2048.
        assertEquals(0, s[2047]);
        assertEquals(1000, s[2048]);
        s = mix(2, false, 1, broken, m);
        // On top, the failed clip adds nothing and the output keeps m's 4096 frames, with m's
        // value through to the end.
        assertEquals(4096, s.length);
        assertEquals(1000, s[4095]);
    }

    @Test
    public void eightBitAndFloatClipsBecome16Bit() throws Exception {
        byte[] bytes = new byte[2048];
        Arrays.fill(bytes, (byte) 0xC0);
        ByteBuffer floats = ByteBuffer.allocate(2048 * 4).order(LITTLE_ENDIAN);
        while (floats.hasRemaining()) {
            floats.putFloat(-0.25f);
        }
        short[] s = mix(1, false, 1,
                clip("u8.wav", 8000, 1, AudioFormat.ENCODING_PCM_8BIT, bytes, 0, 256000),
                clip("f.wav", 8000, 1, AudioFormat.ENCODING_PCM_FLOAT, floats.array(), 0, 256000));
        assertEquals(4096, s.length);
        // Unsigned 8-bit 0xC0 is 192, which is 64 above the midpoint of 128, and 64 << 8 = 16384.
        assertEquals(16384, s[0]);
        // Float -0.25 scaled by 32768 gives -8192, read from the last frame, which belongs to the
        // second clip.
        assertEquals(-8192, s[4095]);
    }

    @Test
    public void musicFileFactsAndTitle() {
        AudioClip song = clip16("song.wav", 8000, 2, pcm(4000, 1, 1), 0, 0);
        AudioClip parsed = PcmProcessor.parseAudioClip(song.uri, new StringBuilder());
        assertTrue(parsed.valid && parsed.hasAudio);
        // 4000 stereo 16-bit frames are 16000 bytes, and 1e6 * 16000 / (8000 * 2 * 2) = 500000 µs.
        assertEquals(500000, parsed.durationUs);
        assertEquals(2, parsed.channels);
        assertFalse(PcmProcessor.parseAudioClip(Uri.parse("file:///none.mp3"), new StringBuilder()).valid);

        // Before any title metadata is registered, the title falls back to the file's name. After
        // the metadata is added, the registered title is used.
        assertEquals("song.wav", PcmProcessor.getAudioTitle(context, song.uri, new StringBuilder()).second);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(context, song.uri),
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        assertEquals("Song", PcmProcessor.getAudioTitle(context, song.uri, new StringBuilder()).second);
    }
}
