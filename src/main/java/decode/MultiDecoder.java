/*
 * Decodes a list of video clips one after another onto a shared output texture and redraws each
 * kept frame on an EGL surface, on one continuous timeline. decode() reads the first clip's video
 * format, hands it to the session and counts down the start latch, then waits up to five seconds
 * for the EGL latch before building the EGL and output surfaces. decodeClip() feeds each clip's
 * samples to a fresh codec, keeps frames in [startMs, endMs), and shifts their times by the length
 * of the earlier clips before giving them to the listener. release() sets the shared cancelled
 * flag and frees both surfaces.
 */
package decode;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import codec.MediaCodecHelper;
import egl.EglSurface;
import egl.OutputSurface;
import logging.AppLog;
import media.ExtractorHelper;
import model.VideoModel;
import task.DecodeListener;
import task.DecodeRequest;

public class MultiDecoder extends AbstractDecoder {
    private Context context;
    private volatile DecodeSession session;
    private List<VideoModel> clips;
    private volatile DecodeListener listener;
    private EglSurface eglSurface;
    private OutputSurface outputSurface;
    // 原子布尔变量，释放时置为true，标记任务已取消
    private volatile AtomicBoolean cancelled;

    public MultiDecoder(DecodeRequest source, Context context, CountDownLatch doneLatch, DecodeSession session, DecodeListener listener, AtomicBoolean cancelled) {
        super(source, doneLatch);
        this.context = context;
        this.session = session;
        clips = source.getClips();
        this.listener = listener;
        this.cancelled = cancelled;
        log.append("MultiDecoder");
    }

    /**
     * Opens the clip only to read its video track format; any failure, a missing track included,
     * is logged and yields null rather than an exception, and decode() goes on with that null.
     */
    private MediaFormat doExtractFormat(VideoModel clip) {
        MediaExtractor extractor = null;
        MediaFormat format = null;
        try {
            extractor = new MediaExtractor();
            ExtractorHelper.setDataSource(extractor, clip.path);
            int trackIndex = MediaCodecHelper.findTrack(extractor, false); // 查找视频轨道
            if (trackIndex >= 0) {
                // 获取视频的媒体格式
                format = extractor.getTrackFormat(trackIndex);
            } else {
                throw new RuntimeException("Video track not found");
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.append(e.getMessage());
        } finally {
            // 释放MediaExtractor资源
            if (extractor != null) extractor.release();
        }
        return format;
    }

    // 下一次输出格式变化对应的片段序号
    private int formatCount = 0;

    /**
     * Each call is matched with the next clip in list order, so the n-th format change counted
     * across all clips uses clips[n]'s rotation; once the count passes the list size, sizes go
     * unswapped. For rotation 90, a 1920x1080 output is reported as 1080x1920.
     */
    private void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
        int width = format.getInteger(MediaFormat.KEY_WIDTH);
        int height = format.getInteger(MediaFormat.KEY_HEIGHT);
        if (formatCount < clips.size()) {
            VideoModel model = clips.get(formatCount);
            // 旋转90/270度时交换宽高
            if (model.rotation % 180.0f != 0) {
                int temp = width;
                width = height;
                height = temp;
            }
        }
        formatCount++;
        AppLog.debug("MultiDecoder", "onOutputFormatChanged" + format.toString() + " width:" + width + " height:" + height);
        listener.onSizeChanged(width, height);
    }

    /**
     * startMs and endMs are in ms and become µs here, so 1500 becomes 1,500,000. The seek
     * lands on the sync frame at or before startTime, so earlier frames are decoded and then
     * dropped below.
     */
    private void decodeClip(VideoModel clip, long lastClipsDuration) throws Exception {
        long startTime = clip.startMs * 1000L;
        long endTime = clip.endMs * 1000L;
        MediaExtractor extractor = null;
        MediaCodec decoder = null;
        // Set once start() succeeds, so the finally block calls stop() only on a started codec.
        boolean started = false;
        try {
            extractor = new MediaExtractor();
            ExtractorHelper.setDataSource(extractor, clip.path);
            int trackIndex = MediaCodecHelper.findTrack(extractor, false); // 查找视频轨道
            if (trackIndex >= 0) {
                extractor.selectTrack(trackIndex);
                extractor.seekTo(startTime, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                // 获取视频的媒体格式
                MediaFormat format = extractor.getTrackFormat(trackIndex);
                log.append(format.toString());
                AppLog.debug("MultiDecoder", format.toString());

                // mime stays null when the format lacks the key and is passed to createDecoder as
                // is.
                String mime = null;
                if (format.containsKey(MediaFormat.KEY_MIME)) {
                    mime = format.getString(MediaFormat.KEY_MIME);
                }
                log.append(" mime:").append(mime);
                AppLog.debug("MultiDecoder", "mime:" + mime);
                // 创建解码器对象
                decoder = MediaCodecHelper.createDecoder(format, mime, log);
                // For one specific codec name, the format's max input size is set to 0 before
                // configure reads it.
                if (decoder.getName().equals("OMX.Exynos.avc.dec")) {
                    format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 0);
                }
                // 配置解码器，输出到Surface
                decoder.configure(format, outputSurface.getSurface(), null, 0);
                decoder.start();
                started = true;
                log.append(" start()");

                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                boolean isInputEOS = false;
                boolean isOutputEOS = false;
                // Time of the first rendered frame in this clip, used as the clip's zero so its
                // output starts at lastClipsDuration.
                long videoStartTime = -1;

                // Counts consecutive empty output polls after input end; any other dequeue result
                // resets it.
                int emptyPollCount = 0;

                // Each pass feeds at most one input sample, then drains output until the codec has
                // nothing ready or one frame has been rendered, and both cases return here to keep
                // feeding.
                decodeLoop:
                while (!isOutputEOS) {
                    // Interruption is turned into InterruptedException, which run() handles apart
                    // from other errors.
                    if (Thread.currentThread().isInterrupted()) {
                        throw new InterruptedException();
                    }
                    // 处理输入数据
                    if (!isInputEOS) {
                        // With only one track selected, this is either trackIndex or -1 once the
                        // extractor has no more samples.
                        int index = extractor.getSampleTrackIndex();
                        if (index == trackIndex) {
                            // Waits at most 2500 µs for a free input buffer; if none is free,
                            // input is retried on the next pass.
                            int inputBufferIndex = decoder.dequeueInputBuffer(2500);
                            if (inputBufferIndex >= 0) {
                                ByteBuffer inputBuffer = decoder.getInputBuffer(inputBufferIndex);
                                if (inputBuffer == null) {
                                    AppLog.error("MultiDecoder", " inputBuffer == null");
                                    log.append(" inputBufferIsNull");
                                } else {
                                    inputBuffer.clear();
                                    long presentationTimeUs = extractor.getSampleTime();
                                    int sampleSize = extractor.readSampleData(inputBuffer, 0);
                                    if (presentationTimeUs < 0 || sampleSize < 0) {
                                        // 输入缓冲区已结束，传递空缓冲区给解码器
                                        decoder.queueInputBuffer(inputBufferIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                        isInputEOS = true;
                                    } else {
                                        // 将数据项放入输入缓冲区，并传递给解码器
                                        decoder.queueInputBuffer(inputBufferIndex, 0, sampleSize, presentationTimeUs, extractor.getSampleFlags());
                                        // 从MediaExtractor中读取下一个数据项
                                        extractor.advance();
                                    }
                                }
                            }
                        } else if (index == -1) {
                            AppLog.debug("MultiDecoder", "inputDone index:" + index);
                            // End of stream is queued only if a buffer is free; otherwise this
                            // branch runs again next pass.
                            int inputBufferIndex = decoder.dequeueInputBuffer(2500);
                            if (inputBufferIndex >= 0) {
                                decoder.queueInputBuffer(inputBufferIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                isInputEOS = true;
                            }
                        }
                    }
                    // 处理输出数据
                    while (!isOutputEOS) {
                        if (Thread.currentThread().isInterrupted()) {
                            throw new InterruptedException();
                        }
                        int outputBufferIndex = decoder.dequeueOutputBuffer(info, 2500);
                        // 输入结束后连续多次无输出则强制结束
                        if (isInputEOS && outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                            emptyPollCount++;
                            // After input end, 11 empty polls in a row (about 27.5 ms of waiting)
                            // leave the drain, and the line after it then ends the clip.
                            if (emptyPollCount > 10) {
                                AppLog.error("MultiDecoder", "INFO_TRY_AGAIN_LATER 10 times,force End!");
                                break;
                            }
                        } else {
                            emptyPollCount = 0;
                        }
                        // Nothing ready yet: go back and feed more input rather than spin here.
                        if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                            // 输出缓冲区暂时不可用，回到输入处理
                            continue decodeLoop;
                        } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                            // 输出缓冲区的格式已更改，继续循环
                            MediaFormat newFormat = decoder.getOutputFormat();
                            AppLog.debug("MultiDecoder", "decode newFormat = " + newFormat);
                            // Reports the new size to the listener before any frame in that size
                            // is rendered.
                            onOutputFormatChanged(decoder, newFormat);
                            continue;
                        } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                            continue;
                        } else if (outputBufferIndex < 0) {
                            // 解码器返回的其他异常状态码
                            AppLog.error("MultiDecoder", "unexpected result from decoder.dequeueOutputBuffer: " + outputBufferIndex);
                            continue;
                        }
                        boolean doRender = false;
                        // Frames before startTime are the lead-in from the sync seek and are
                        // released unrendered; the first frame at or past endTime ends the clip at
                        // once. With startMs 1000 and endMs 3000, a frame at 2,999,000 µs renders
                        // and one at 3,000,000 µs ends the clip.
                        if (info.presentationTimeUs >= startTime) {
                            if (info.presentationTimeUs < endTime) {
                                doRender = true;
                            } else {
                                // The added flag makes the check below leave the drain before this
                                // buffer is released.
                                info.flags |= MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                                isInputEOS = true;
                                isOutputEOS = true;
                            }
                        } else {
                            AppLog.error("MultiDecoder", "drop frame" + " startTime = " + startTime + " present time = " + info.presentationTimeUs / 1000);
                        }
                        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            AppLog.debug("MultiDecoder", "decoderDone");
                            log.append(" done()");
                            break;
                        }
                        // doRender true sends the frame to the output surface; false drops it.
                        decoder.releaseOutputBuffer(outputBufferIndex, doRender);
                        if (doRender) {
                            try {
                                // Waits until the frame reaches the texture before its id goes to
                                // the listener.
                                outputSurface.awaitNewImage();
                                if (videoStartTime == -1) {
                                    videoStartTime = info.presentationTimeUs;
                                    AppLog.debug("MultiDecoder", "videoStartTime:" + videoStartTime / 1000);
                                }
                                // Offset within the clip plus the earlier clips' length: with
                                // lastClipsDuration 2,000,000, a first kept frame at 5,033,000 and
                                // this one at 5,066,000, the result is 2,033,000 µs.
                                long presentationTimeUs = info.presentationTimeUs - videoStartTime + lastClipsDuration;
                                listener.onFrameAvailable(outputSurface.getTextureId(), presentationTimeUs);
                                // µs times 1000 gives the ns the EGL presentation time uses.
                                eglSurface.setPresentationTime(presentationTimeUs * 1000);
                                eglSurface.swapBuffers();
                                continue decodeLoop;
                            } catch (Exception e) {
                                e.printStackTrace();
                                AppLog.error("MultiDecoder", e.getMessage());
                                // a frame lost here fails the decode, not a gap in the output
                                throw e;
                            }
                        }
                    }
                    // Reached when the drain breaks on end of stream or on too many empty polls;
                    // the clip ends either way.
                    isOutputEOS = true;
                }
            } else {
                throw new RuntimeException("Video track not found");
            }
        } finally {
            // 释放解码器和MediaExtractor资源
            if (decoder != null) {
                if (started) {
                    decoder.stop();
                }
                decoder.release();
            }
            if (extractor != null) {
                extractor.release();
            }
        }
    }

    @Override
    protected void decode() throws Exception {
        // Counting down startLatch tells the session the input format is set; the session must
        // then count down eglLatch within five seconds or a TimeoutException ends the job.
        CountDownLatch startLatch = session.getStartLatch();
        CountDownLatch eglLatch = session.getEglLatch();
        // The list must be non-empty, since the first clip supplies the format the session
        // receives.
        MediaFormat inputFormat = doExtractFormat(clips.get(0));
        log.append(" inputFormat==null?").append(inputFormat == null);
        session.setInputFormat(inputFormat);
        startLatch.countDown();
        if (!eglLatch.await(5, TimeUnit.SECONDS)) {
            throw new TimeoutException("Wait eglContext timeout!");
        }
        eglSurface = new EglSurface(session.getEglContext());
        // The surface is made current on this thread before onPrepared and before OutputSurface is
        // created; a false result is only logged and does not stop the job.
        boolean madeCurrent = eglSurface.makeCurrent();
        log.append(" makeCurrent:").append(madeCurrent);
        listener.onPrepared();
        outputSurface = new OutputSurface(log);

        long lastClipsDuration = 0;
        // Clips run in list order on this thread, each with its own extractor and codec.
        for (VideoModel clip : clips) {
            decodeClip(clip, lastClipsDuration);
            //记录上次累计的长度
            lastClipsDuration += (clip.endMs - clip.startMs) * 1000L;
        }
    }

    @Override
    protected void release() {
        // run() calls this after decode() whether it succeeded or not, so the flag is set on
        // normal completion too; only surfaces that were created get released.
        cancelled.set(true);
        if (eglSurface != null) {
            eglSurface.release();
        }
        if (outputSurface != null) {
            outputSurface.release();
        }
    }
}
