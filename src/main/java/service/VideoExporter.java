/*
 * Builds an MP4 from a draft: export() sums the clips' lengths into totalUs, mixes and AAC-encodes
 * the sound first, keeping the samples in memory, then opens the muxer and runs encodeVideo.
 * encodeVideo renders into the H.264 encoder's input surface through EGL and runs MultiDecoder on
 * its own thread; each decoded frame arrives in onFrameAvailable, passes through the frames queue,
 * and the decoder's thread waits until the encoder's thread has drawn it. drain starts the muxer
 * at the encoder's first format, writes the buffered audio, then the video. The cancelled flag and
 * thread interrupts stop the decoder and the two encoding loops.
 */
package service;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.view.Surface;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import app.audio.AudioMixer;
import decode.DecodeSession;
import decode.MultiDecoder;
import editview.EditView;
import gl.FramePainter;
import gl.VideoGlView;
import helpers.UriUtils;
import lut.LutProvider;
import model.AudioClip;
import model.VideoModel;
import overlay.OverlayItem;
import pcm.PcmProcessor;
import task.DecodeListener;
import task.DecodeRequest;
import util.FileUtils;
import videodraft.VideoDraftParams;

/**
 * Exports one draft: MultiDecoder's frames, drawn with the clip's brightness and contrast, the
 * draft's effect and its overlays, go into an H.264 encoder's input surface at the draft's
 * output size; the clips' sound and the music, mixed by AudioMixer, go into an AAC encoder; a
 * MediaMuxer writes both into an MP4.
 */
class VideoExporter implements DecodeListener {
    /** Told the share of the video written, 0..100. */
    interface Progress {
        void onProgress(int percent);
    }

    /** A decoded frame, handed from the decoder's thread to the encoder's. */
    private static final class Frame {
        /**
         * A texture the decoder's thread draws into, so it must stay untouched until drawn is
         * counted down.
         */
        final int texture;
        final long ptsUs;
        /**
         * Counted down once by the encoder's thread after swapping the frame into the encoder,
         * which releases the decoder's thread.
         */
        final CountDownLatch drawn = new CountDownLatch(1);

        Frame(int texture, long ptsUs) {
            this.texture = texture;
            this.ptsUs = ptsUs;
        }
    }

    /**
     * 10 ms wait per codec dequeue call.
     */
    private static final long TIMEOUT_US = 10000;
    /** A decoder's picture comes upside down in its texture. */
    private static final float[] FLIP = {1, 0, 0, 0, 0, -1, 0, 0, 0, 0, 1, 0, 0, 1, 0, 1};

    private final Context context;
    private final VideoDraftParams params;
    private final Progress progress;
    /**
     * Passed to PcmProcessor.parseAudioClip for every audio clip parsed.
     */
    private final StringBuilder log = new StringBuilder("VideoExporter");
    /**
     * Frames handed from the decoder's thread to the encoder's; with the drawn wait it holds at
     * most one frame at a time.
     */
    private final LinkedBlockingQueue<Frame> frames = new LinkedBlockingQueue<>();
    /**
     * Set in encodeVideo's finally; it is also given to MultiDecoder and ends the wait in
     * onFrameAvailable.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean();
    private final FramePainter painter = new FramePainter();
    /**
     * Encoded AAC samples and their timing, same indices, kept until the muxer starts.
     */
    private final List<MediaCodec.BufferInfo> audioInfos = new ArrayList<>();
    private final List<byte[]> audioSamples = new ArrayList<>();
    /**
     * Set from the AAC encoder's output format; stays null when there is no sound, and then the
     * MP4 has no audio track.
     */
    private MediaFormat audioFormat;
    private MediaMuxer muxer;
    /**
     * -1 until drain adds the video track.
     */
    private int videoTrack = -1;
    private long totalUs;
    /**
     * -1 so the first report, even at 0%, is always sent.
     */
    private int lastPercent = -1;

    VideoExporter(Context context, VideoDraftParams params, Progress progress) {
        this.context = context;
        this.params = params;
        this.progress = progress;
    }

    File export() throws Exception {
        for (VideoModel clip : params.videoModels) {
            // Clip lengths in microseconds, e.g. 2000..5000 ms gives 3,000,000 us.
            totalUs += (clip.endMs - clip.startMs) * 1000L;
        }
        // Sound is encoded before the muxer exists because the muxer takes no tracks after it
        // starts, and it starts at the video format change.
        File sound = mixSound();
        if (sound != null) {
            encodeSound(sound);
        }
        File output = FileUtils.getFile("Videos", "video-" + System.currentTimeMillis() + ".mp4", true);
        muxer = new MediaMuxer(output.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        try {
            encodeVideo();
            // stop runs only after a full encode; release runs whatever happens.
            muxer.stop();
        } finally {
            muxer.release();
        }
        return output;
    }

    /** The clips' sound one after another, then the music on top; null when there is no sound. */
    private File mixSound() {
        List<AudioClip> clips = new ArrayList<>();
        for (VideoModel model : params.videoModels) {
            // Each clip's own sound, cut to the clip's span in microseconds at full volume.
            clips.add(audioOf(UriUtils.fromPath(model.path), model.startMs * 1000L,
                    model.endMs * 1000L, 1));
        }
        ExecutorService pool = Executors.newFixedThreadPool(2);
        try {
            File sound = new AudioMixer(clips, pool, 1).mixAll();
            AudioClip music = params.audio;
            if (music == null || !music.valid || music.uri == null) {
                // Without a usable music clip, the clips' mix, or null, is the result as it is.
                return sound;
            }
            List<AudioClip> layers = new ArrayList<>();
            if (sound != null) {
                // The clips' mix is placed over the whole timeline at the draft's volume.
                layers.add(audioOf(Uri.fromFile(sound), 0, totalUs, params.volume));
            }
            // The music is cut from its start time for the timeline's length and set to repeat.
            AudioClip song = audioOf(music.uri, music.startTime, music.startTime + totalUs, music.volume);
            song.isRepeat = true;
            layers.add(song);
            return new AudioMixer(layers, pool, 2, true, true).mixAll();
        } finally {
            // Stops the pool's threads whether the mixes succeed or throw.
            pool.shutdownNow();
        }
    }

    private AudioClip audioOf(Uri uri, long startUs, long endUs, float volume) {
        AudioClip clip = PcmProcessor.parseAudioClip(uri, log);
        clip.startTime = startUs;
        clip.endTime = endUs;
        clip.volume = volume;
        return clip;
    }

    /** AAC of the WAV's PCM, kept until the muxer starts with the video's format. */
    private void encodeSound(File wav) throws IOException, InterruptedException {
        try (InputStream in = new FileInputStream(wav)) {
            byte[] header = new byte[44];
            // The 44-byte WAV header; channels are read at byte 22 and the sample rate at byte 24,
            // little-endian.
            if (in.read(header) != 44) {
                throw new IOException("short WAV " + wav);
            }
            ByteBuffer h = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
            int channels = h.getShort(22);
            int rate = h.getInt(24);
            MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, rate, channels);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            format.setInteger(MediaFormat.KEY_BIT_RATE, 128000);
            MediaCodec encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            try {
                encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                encoder.start();
                long fedBytes = 0;
                boolean inputDone = false;
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                while (true) {
                    if (Thread.interrupted()) {
                        throw new InterruptedException();
                    }
                    int index = inputDone ? -1 : encoder.dequeueInputBuffer(TIMEOUT_US);
                    if (index >= 0) {
                        ByteBuffer buffer = encoder.getInputBuffer(index);
                        // At most 8192 bytes, rounded down to a multiple of 4, e.g. 5001 bytes of
                        // space gives 5000.
                        byte[] chunk = new byte[Math.min(buffer.remaining(), 8192) / 4 * 4];
                        int read = in.read(chunk);
                        // Presentation time from bytes fed, taking 2 bytes per sample: stereo at
                        // 44100 Hz after 176,400 bytes gives 44,100 frames, that is 1,000,000 us.
                        long ptsUs = fedBytes / (2L * channels) * 1000000 / rate;
                        // Once the WAV is read, an empty buffer flagged end of stream ends the
                        // input; input stops being dequeued after that.
                        if (read <= 0) {
                            encoder.queueInputBuffer(index, 0, 0, ptsUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            buffer.put(chunk, 0, read);
                            encoder.queueInputBuffer(index, 0, read, ptsUs, 0);
                            fedBytes += read;
                        }
                    }
                    int out = encoder.dequeueOutputBuffer(info, TIMEOUT_US);
                    if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        audioFormat = encoder.getOutputFormat();
                    } else if (out >= 0) {
                        // Codec config buffers are skipped; the muxer gets those from the format.
                        if (info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                            // Copied out because the output buffer is reused once released; offset
                            // 0 in kept matches the copy.
                            byte[] sample = new byte[info.size];
                            ByteBuffer data = encoder.getOutputBuffer(out);
                            data.position(info.offset);
                            data.get(sample);
                            MediaCodec.BufferInfo kept = new MediaCodec.BufferInfo();
                            kept.set(0, info.size, info.presentationTimeUs, info.flags);
                            audioSamples.add(sample);
                            audioInfos.add(kept);
                        }
                        encoder.releaseOutputBuffer(out, false);
                        // The loop ends only when the end of stream reaches the output.
                        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            return;
                        }
                    }
                }
            } finally {
                encoder.release();
            }
        }
    }

    /** Decodes the clips on their own thread and draws each frame into the encoder here. */
    private void encodeVideo() throws Exception {
        int width = params.outputWidth;
        int height = params.outputHeight;
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        // Bits per second from the output size, e.g. 1280x720 gives 3,686,400.
        format.setInteger(MediaFormat.KEY_BIT_RATE, width * height * 4);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        MediaCodec encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
        EGLSurface surface = EGL14.EGL_NO_SURFACE;
        Thread decoding = null;
        try {
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            Surface input = encoder.createInputSurface();
            encoder.start();
            int[] version = new int[2];
            EGL14.eglInitialize(display, version, 0, version, 1);
            EGLConfig[] configs = new EGLConfig[1];
            // An RGBA8888 config for GLES 2 that can render into the encoder's input surface.
            EGL14.eglChooseConfig(display, new int[]{EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8,
                    EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
                    EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGLExt.EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE}, 0, configs, 0, 1, new int[1], 0);
            eglContext = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
                    new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
            surface = EGL14.eglCreateWindowSurface(display, configs[0], input,
                    new int[]{EGL14.EGL_NONE}, 0);
            // Drawing on this thread goes into the encoder's surface from here on; painter.init
            // needs this current context.
            EGL14.eglMakeCurrent(display, surface, surface, eglContext);
            painter.init();
            // The effect and overlays are built once; only brightness and contrast change per
            // frame.
            VideoGlView.DrawState effect = effect(overlays(width));

            DecodeSession session = new DecodeSession();
            CountDownLatch decoded = new CountDownLatch(1);
            MultiDecoder decoder = new MultiDecoder(new DecodeRequest(params.videoModels), context,
                    decoded, session, this, cancelled);
            decoding = new Thread(decoder, "export-decode");
            decoding.start();
            // Waits for the decoder to start, hands it this EGL context through the session, then
            // lets it go on.
            session.getStartLatch().await();
            session.setEglContext(eglContext);
            session.getEglLatch().countDown();
            // Runs until the decoder counts down decoded and every queued frame is drawn; the 100
            // ms poll rechecks the count.
            while (decoded.getCount() > 0 || !frames.isEmpty()) {
                Frame frame = frames.poll(100, TimeUnit.MILLISECONDS);
                if (frame != null) {
                    VideoModel clip = clipAt(frame.ptsUs);
                    // Scaled from the clip's ratio into the output's ratio, e.g. 1080x1920 gives
                    // 0.5625.
                    painter.draw(state(clip, effect), frame.texture, FLIP, clip.ratio,
                            width / (float) height, width, height);
                    // The frame's time on the joined timeline, in nanoseconds as this call
                    // expects.
                    EGLExt.eglPresentationTimeANDROID(display, surface, frame.ptsUs * 1000);
                    EGL14.eglSwapBuffers(display, surface);
                    frame.drawn.countDown();
                    // Takes what the encoder has ready without waiting, so its output buffers do
                    // not fill up.
                    drain(encoder, false);
                    report(frame.ptsUs);
                }
            }
            if (!decoder.isFinished()) {
                // a clip could not be read: no video rather than part of one
                throw new IOException("A clip could not be decoded");
            }
            encoder.signalEndOfInputStream();
            // Now waits for the encoder's end of stream.
            drain(encoder, true);
        } finally {
            // Ends the decoder's wait on a frame before the interrupt and join, so join does not
            // block on it.
            cancelled.set(true);
            if (decoding != null) {
                decoding.interrupt();
                decoding.join();
            }
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(display, surface);
            EGL14.eglDestroyContext(display, eglContext);
            EGL14.eglReleaseThread();
            encoder.release();
        }
    }

    /** Moves what the encoder has made into the muxer, which starts with its first format. */
    private void drain(MediaCodec encoder, boolean toEnd) throws InterruptedException {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (true) {
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }
            int out = encoder.dequeueOutputBuffer(info, TIMEOUT_US);
            // Without toEnd an empty output means return to drawing; with toEnd it keeps waiting.
            if (out == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!toEnd) {
                    return;
                }
            } else if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The video track is added first, then any audio track; both must exist before
                // start, and buffered audio can be written only after it.
                videoTrack = muxer.addTrack(encoder.getOutputFormat());
                int audioTrack = audioFormat != null ? muxer.addTrack(audioFormat) : -1;
                muxer.start();
                for (int i = 0; i < audioSamples.size(); i++) {
                    muxer.writeSampleData(audioTrack, ByteBuffer.wrap(audioSamples.get(i)), audioInfos.get(i));
                }
                audioSamples.clear();
            } else if (out >= 0) {
                if (info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                    // Video goes straight from the encoder's buffer, before it is released.
                    muxer.writeSampleData(videoTrack, encoder.getOutputBuffer(out), info);
                }
                encoder.releaseOutputBuffer(out, false);
                // Only the final drain with toEnd reaches the end of stream.
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            }
        }
    }

    /** The draft's image layers, stickers and texts, placed for the output's width. */
    private List<OverlayItem> overlays(int width) {
        // Image layers first, then stickers, then texts, all sized for the output width.
        List<OverlayItem> overlays = new ArrayList<>(EditView.imageItems(params.videoOverlays, width));
        overlays.addAll(EditView.imageItems(params.stickerOverlays, width));
        overlays.addAll(EditView.textItems(context, params, width));
        return overlays;
    }

    /** The draft's effect and overlays, made once for every frame. */
    private VideoGlView.DrawState effect(List<OverlayItem> overlays) {
        int type = params.effectType;
        // Effect type 3 is a look from LutProvider, only when effectValue is not 0.
        LutProvider look = type == 3 && params.effectValue != 0
                ? new LutProvider(params.effectValue, null) : null;
        // Brightness 0 and contrast 1 here are replaced per clip in state; type 1 with effectValue
        // 50 gives vignette 0.5, type 2 a decoded image, type 4 effectValue as pixel size,
        // otherwise 1.
        return new VideoGlView.DrawState(0, 0, 0, 1, null, 0, look,
                type == 1 ? params.effectValue / 100f : 0,
                type == 2 && params.effectImage != null ? BitmapFactory.decodeFile(params.effectImage) : null,
                type == 4 ? params.effectValue : 1, overlays);
    }

    /** What a frame of the clip is drawn with: its brightness and contrast, and the effect. */
    private static VideoGlView.DrawState state(VideoModel clip, VideoGlView.DrawState effect) {
        // Same effect fields for every frame; only the clip's brightness and contrast differ.
        return new VideoGlView.DrawState(0, 0, clip.brightness, clip.contrast, null, 0,
                effect.effectLook, effect.vignette, effect.blendImage, effect.pixelSize, effect.overlays);
    }

    /** The clip a time of the joined timeline falls in. */
    private VideoModel clipAt(long ptsUs) {
        long endUs = 0;
        for (VideoModel clip : params.videoModels) {
            // Clips 4 s then 2 s: 5,000,000 us passes the first end, 4,000,000, and falls in the
            // second, ending at 6,000,000.
            endUs += (clip.endMs - clip.startMs) * 1000L;
            if (ptsUs < endUs) {
                return clip;
            }
        }
        // Times at or past the end go to the last clip.
        return params.videoModels.get(params.videoModels.size() - 1);
    }

    private void report(long ptsUs) {
        // Share of totalUs reached, capped at 100, e.g. 2,500,000 of 10,000,000 gives 25; max(1,
        // ...) keeps an empty draft from dividing by zero.
        int percent = (int) Math.min(100, ptsUs * 100 / Math.max(1, totalUs));
        // The listener is told only when the whole percent changes.
        if (percent != lastPercent) {
            lastPercent = percent;
            progress.onProgress(percent);
        }
    }

    @Override
    public void onPrepared() {
    }

    @Override
    public void onSizeChanged(int width, int height) {
    }

    /** On the decoder's thread: waits until the encoder's thread has drawn the frame. */
    @Override
    public void onFrameAvailable(int textureId, long ptsUs) {
        // Queued for the encoder's thread, which owns the EGL surface the frame is drawn into.
        Frame frame = new Frame(textureId, ptsUs);
        frames.add(frame);
        try {
            // Returns once drawn, or once cancelled is set, so a stopped export never leaves this
            // thread waiting.
            while (!cancelled.get() && !frame.drawn.await(100, TimeUnit.MILLISECONDS)) {
                // the encoder's thread is still drawing
            }
        } catch (InterruptedException e) {
            // Restores the interrupt status for the decoder's own loop to see.
            Thread.currentThread().interrupt();
        }
    }
}
