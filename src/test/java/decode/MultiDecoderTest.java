/*
 * Tests MultiDecoder and PhotoDecoder, each running on its own thread, through a DecodeSession
 * handshake. The decoder publishes its input format and opens the start latch. The test then plays
 * the consumer: it creates an EGL context, releases the EGL latch and waits on the done latch.
 * Clips are tracks registered with ExtractorStandIn. The frame times passed to EGL are read back
 * from EglExtStandIn. The listener logs callbacks as strings, so each test compares one ordered
 * list.
 */
package decode;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLDisplay;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.util.DataSource;

import model.VideoModel;
import standin.EglExtStandIn;
import standin.ExtractorStandIn;
import task.DecodeListener;
import task.DecodeRequest;

@RunWith(RobolectricTestRunner.class)
public class MultiDecoderTest {
    /**
     * The listener writes from decoder threads while the test reads, so the list needs concurrent
     * access.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final DecodeListener listener = new DecodeListener() {
        @Override
        public void onPrepared() {
            events.add("prepared");
        }

        @Override
        public void onSizeChanged(int width, int height) {
            events.add(width + "x" + height);
        }

        @Override
        public void onFrameAvailable(int textureId, long ptsUs) {
            // Only a positive texture id counts as a frame. It is recorded with its timestamp in
            // microseconds.
            events.add(textureId > 0 ? "frame " + ptsUs : "no texture");
        }
    };

    @After
    public void forgetMedia() {
        // Both registries keep tracks and times between tests, so they are cleared after each one.
        ExtractorStandIn.reset();
        EglExtStandIn.reset();
    }

    /** A 320x240 H.264 track as a phone parses it: 10 frames 40 ms apart, a sync frame every 5. */
    private static VideoModel clip(String path, String mime, int rotation, int startMs, int endMs) {
        // Every sample is 40 ms apart: 0, 40 000, … 360 000 µs. Samples 0 and 5 are sync frames,
        // so lengthMs 400 covers all ten.
        MediaFormat format = MediaFormat.createVideoFormat(mime, 320, 240);
        format.setInteger(MediaFormat.KEY_ROTATION, rotation);
        List<ExtractorStandIn.Sample> samples = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            samples.add(new ExtractorStandIn.Sample(i * 40_000L, i % 5 == 0 ? MediaExtractor.SAMPLE_FLAG_SYNC : 0, new byte[64]));
        }
        ExtractorStandIn.addTrack(DataSource.toDataSource(path), format, samples);
        VideoModel model = new VideoModel();
        model.path = path;
        model.rotation = rotation;
        model.startMs = startMs;
        model.endMs = endMs;
        model.lengthMs = 400;
        return model;
    }

    private MultiDecoder start(DecodeSession session, CountDownLatch done, AtomicBoolean cancelled, VideoModel... clips) {
        // Each decoder runs on a fresh thread. The caller syncs with it only through the session
        // and the done latch.
        MultiDecoder decoder = new MultiDecoder(new DecodeRequest(Arrays.asList(clips)), RuntimeEnvironment.getApplication(),
                done, session, listener, cancelled);
        new Thread(decoder).start();
        return decoder;
    }

    /** The export's encoder side: waits for the input format, makes its EGL context, hands it over. */
    private static MediaFormat join(DecodeSession session) throws InterruptedException {
        // The decoder opens this latch once its input format is set. A timeout fails the test
        // instead of hanging it.
        assertTrue(session.getStartLatch().await(5, SECONDS));
        EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        // eglInitialize writes the major version at index 0 and the minor at index 1 of their
        // arrays.
        EGL14.eglInitialize(display, new int[2], 0, new int[2], 1);
        EGLConfig[] configs = new EGLConfig[1];
        EGL14.eglChooseConfig(display, new int[]{EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_NONE}, 0,
                configs, 0, 1, new int[1], 0);
        session.setEglContext(EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0));
        // The context is stored before the latch opens, so the decoder sees it as soon as it
        // resumes.
        session.getEglLatch().countDown();
        // The photo decoder publishes no input format, so this returns null there.
        return session.getInputFormat();
    }

    @Test
    public void decodesTrimmedClipsInOrderOntoOneTimeline() throws Exception {
        DecodeSession session = new DecodeSession();
        CountDownLatch done = new CountDownLatch(1);
        AtomicBoolean cancelled = new AtomicBoolean();
        MultiDecoder decoder = start(session, done, cancelled,
                clip("/clips/a.mp4", "video/avc", 0, 80, 240), clip("/clips/b.mp4", "video/avc", 90, 0, 120));
        MediaFormat input = join(session);
        assertEquals("video/avc", input.getString(MediaFormat.KEY_MIME));
        assertEquals(320, input.getInteger(MediaFormat.KEY_WIDTH));

        assertTrue(done.await(10, SECONDS));
        assertTrue(decoder.isFinished());
        assertEquals(Arrays.asList("prepared", "320x240", "frame 0", "frame 40000", "frame 80000", "frame 120000",
                "240x320", "frame 160000", "frame 200000", "frame 240000"), events);
        // The same seven timestamps reach EGL in nanoseconds, µs × 1000.
        assertEquals(Arrays.asList(0L, 40_000_000L, 80_000_000L, 120_000_000L, 160_000_000L, 200_000_000L, 240_000_000L),
                EglExtStandIn.getTimesNs());
        // The run leaves the cancelled flag set even after a normal finish.
        assertTrue(cancelled.get());
    }

    @Test
    public void photoDecoderJoinsTheSameWayAndStampsFramesInNanoseconds() throws Exception {
        DecodeSession session = new DecodeSession();
        CountDownLatch done = new CountDownLatch(1);
        PhotoDecoder decoder = new PhotoDecoder(new DecodeRequest(Collections.emptyList()), done, session, listener,
                new AtomicBoolean()) {
            @Override
            protected void decodeFrames() {
                // Only decodeFrames is replaced. Preparation, the session handshake and the done
                // latch still go through PhotoDecoder.
                drawFrame(0);
                drawFrame(40_000);
            }
        };
        new Thread(decoder).start();
        assertNull(join(session));

        assertTrue(done.await(5, SECONDS));
        assertTrue(decoder.isFinished());
        assertEquals(Collections.singletonList("prepared"), events);
        // The two frames at 0 and 40 000 µs reach EGL as 0 and 40 000 000 ns. No size or frame
        // callbacks are logged.
        assertEquals(Arrays.asList(0L, 40_000_000L), EglExtStandIn.getTimesNs());
    }

    @Test
    public void failuresStillReleaseAndCountDownDone() throws Exception {
        VideoModel good = clip("/clips/a.mp4", "video/avc", 0, 0, 80);
        // The consumer never hands over its EGL context: the decoder gives up after 5 s.
        CountDownLatch abandoned = new CountDownLatch(1);
        AtomicBoolean abandonedCancelled = new AtomicBoolean();
        MultiDecoder waiting = start(new DecodeSession(), abandoned, abandonedCancelled, good);
        // The second clip has no video track: its frames never come and the run fails.
        DecodeSession session = new DecodeSession();
        CountDownLatch done = new CountDownLatch(1);
        // The good clip keeps 0–80 ms, which yields frames 0 and 40 000 before the audio-only clip
        // breaks the run.
        MultiDecoder broken = start(session, done, new AtomicBoolean(), good, clip("/clips/audio.m4a", "audio/mp4a-latm", 0, 0, 80));
        join(session);

        assertTrue(done.await(5, SECONDS));
        assertFalse(broken.isFinished());
        // The exact list also shows that the abandoned decoder logs nothing before it gets an EGL
        // context.
        assertEquals(Arrays.asList("prepared", "320x240", "frame 0", "frame 40000"), events);
        assertTrue(abandoned.await(10, SECONDS));
        assertFalse(waiting.isFinished());
        assertTrue(abandonedCancelled.get());
    }
}
