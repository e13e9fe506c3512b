/*
 * Decodes one clip's time range into a PCM file and converts it in place to the mixer's sample
 * format, channel count and sample rate, as one task run on an executor. Each conversion writes to
 * a scratch cache file, then deletes the PCM file and renames the scratch file onto its path.
 * logStep runs after every stage: it turns a pending interrupt into InterruptedException, rejects
 * an empty file and logs the elapsed time. Results reach the mixer through audio.hasError and the
 * PCM file, and the shared latch is counted down in the finally block, so a failure inside the try
 * still releases the waiting mixer.
 */
package app.audio;

import android.annotation.TargetApi;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.nio.channels.ClosedByInterruptException;
import java.util.concurrent.CountDownLatch;

import codec.PcmExtractor;
import debug.DebugLog;
import pcm.PcmProcessor;
import model.AudioClip;
import logging.AppLog;
import util.AudioFormatter;
import util.FileUtils;

public class AudioAdjuster implements Runnable {
    protected final AudioClip audio;
    protected final CountDownLatch latch;
    /**
     * Output of this task and the file the mixer later opens by path; each conversion replaces its
     * contents under the same name.
     */
    protected final File pcmFile;
    /**
     * Per-task trace, printed only when dumpLog is called, or straight away by the catch-all
     * branch of run.
     */
    protected final StringBuilder log;
    private final int index;
    private final int targetChannels;
    private final int targetSampleRate;

    /**
     * Start time of the current stage. run sets it before decoding and logStep resets it, so each
     * logged number is that stage's duration in milliseconds.
     */
    private long lastTimeMillis;

    public AudioAdjuster(
            CountDownLatch latch, AudioClip audio,
            int index, int targetChannels, int targetSampleRate, File pcmFile
    ) {
        this.latch = latch;
        this.audio = audio;
        this.index = index;
        this.targetChannels = targetChannels;
        this.targetSampleRate = targetSampleRate;
        this.pcmFile = pcmFile;
        log = new StringBuilder("AudioAdjust" + index);
    }

    /**
     * Checks the interrupt flag first, so a cancellation between stages ends the task as
     * InterruptedException rather than as an error. A length of 0, which File.length also returns
     * for a missing file, throws a RuntimeException; the Throwable branch of run catches it and
     * sets hasError.
     */
    private void logStep(String s) throws InterruptedException {
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedException();
        }
        long fileSize = pcmFile.length();
        log.append(" canRead:").append(pcmFile.canRead()).append(" exist:").append(pcmFile.exists());
        if (fileSize == 0) {
            throw new RuntimeException(" PcmFile size is not valid.");
        }

        long now = System.currentTimeMillis();
        String msg = "|" + index + s + AudioFormatter.formatSize(fileSize) + " " + (now - lastTimeMillis);
        AppLog.d("AudioAdjust",msg);
        log.append(msg);
        lastTimeMillis = now;
    }

    /**
     * Protected hook, so a subclass can replace decoding; the trace builder is passed on so the
     * extractor can append to it.
     */
    protected void extractPcm(
            Uri audioUri, File decoderFile,
            long startUs, long endUs, StringBuilder log
    ) {
        PcmExtractor.extract(audioUri, decoderFile, startUs, endUs, log);
    }

    public void dumpLog() {
        DebugLog.log(log.toString());
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void run() {
        String msg = " targetChannel:" + targetChannels + " targetSampleRate:" + targetSampleRate + audio.toString();
        AppLog.d("AudioAdjust",  msg);
        log.append(msg);
        // Named by index, so tasks running at the same time do not share a scratch file; the
        // finally block removes it.
        File finalFile = FileUtils.getCacheFile("adjust_pcm_" + index + ".pcm");
        lastTimeMillis = System.currentTimeMillis();
        try {
            if (audio.hasAudio) {
                AppLog.d("AudioAdjust",  index + " sampleRate:" + audio.sampleRate + " channels:" + audio.channels + " starts, startTime:" + audio.startTime + " endTime:" + audio.endTime + " fileSize:" + FileUtils.getFileSize(audio.uri));
                // A task cancelled before it starts skips decoding entirely.
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedException();
                }
                log.append(" start");
                extractPcm(audio.uri, pcmFile, audio.startTime, audio.endTime, log);
                logStep(" decodePCM:");
                long durationUs = audio.endTime - audio.startTime;
                // The decoded byte length and the clip's duration together let detectFormat infer
                // the sample layout.
                int audioFormat = PcmProcessor.detectFormat(pcmFile.length(),audio,durationUs);
                log.append(" audioFormat:").append(audioFormat);
                AppLog.d("AudioAdjust",   "audioFormat:" + audioFormat);
                // Format 2 is kept as decoded. Any other positive value is converted, and zero or
                // a negative value leaves the file untouched.
                if(audioFormat == 2){
                    //不需要轉換
                }else if (audioFormat > 0) {
                    PcmProcessor.convertFormat(pcmFile, finalFile, audioFormat);
                    // Deleting first lets the rename put the converted data under pcmFile's name.
                    pcmFile.delete();
                    finalFile.renameTo(pcmFile);
                }
                logStep(" re-format:");
                // Channels are converted before resampling, so resample is given targetChannels as
                // the channel count of its input.
                if (audio.channels != targetChannels) {
                    PcmProcessor.convertChannels(pcmFile, finalFile, audio.channels, targetChannels);
                    pcmFile.delete();
                    finalFile.renameTo(pcmFile);
                }
                logStep(" re-channels:");
                if (audio.sampleRate != targetSampleRate) {
                    PcmProcessor.resample(pcmFile, finalFile, audio.sampleRate, targetSampleRate, targetChannels);
                    pcmFile.delete();
                    finalFile.renameTo(pcmFile);
                }
                logStep(" resample:");
                // The final verdict rests only on the PCM file being present and non-empty after
                // all stages.
                audio.hasError = !pcmFile.exists() || pcmFile.length() <= 0;
                log.append(" hasError:").append(audio.hasError);
            } else {
                log.append(" noAudio");
                // An empty file still gives the mixer a file at this index; the mixer skips clips
                // whose hasAudio is false.
                pcmFile.createNewFile();
            }
        } catch (ClosedByInterruptException e) {
            e.printStackTrace();
            log.append(e.getMessage());
        } catch (InterruptedException e) {
            e.printStackTrace();
            log.append(e.getMessage());
        } catch (Throwable e) {
            e.printStackTrace();
            audio.hasError = true;
            log.append(e.getMessage());
            log.append(Log.getStackTraceString(e));
            log.append(pcmFile.getAbsolutePath());
            DebugLog.log(log.toString());
            DebugLog.log(e);
        } finally {
            // The mixer waits on this latch, so the count-down sits in finally and happens on
            // success, cancellation and failure alike.
            latch.countDown();
            if (finalFile.exists()) {
                finalFile.delete();
            }
            msg = index + " countDown";
            log.append(msg);
            AppLog.d("AudioAdjust",  msg);
        }
    }
}
