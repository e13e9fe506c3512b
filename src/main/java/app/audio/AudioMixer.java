/*
 * Mixes a list of clips into one 16-bit WAV file. mixAll first calls initParams, which takes a
 * shared channel count and sample rate from PcmProcessor.computeParams; doMix then starts one
 * AudioAdjuster per clip on the executor and waits on a latch for them all. mergeStreams opens
 * each usable clip's temp PCM file and either overlays the clips (mode 2) or plays them one after
 * another (mode 1). Every sample goes through writeSample, which applies the fades and clamps to
 * the 16-bit range. convertToWav adds the WAV header. The instance fields carry state between
 * these steps: tempFiles and active per clip, and totalBytes, fadeLength and writtenBytes for the
 * fades. Because of this, initParams must run before doMix.
 */
package app.audio;

import android.util.Log;

import codec.WavWriter;
import debug.DebugLog;
import pcm.PcmProcessor;
import model.AudioClip;
import logging.AppLog;
import util.FileUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class AudioMixer {
    /**
     * 2 overlays the clips, 1 appends them; any other value starts the adjusters but writes no
     * samples.
     */
    private final int mode;
    private final boolean fadeIn;
    private final boolean fadeOut;
    private final List<AudioClip> audios;
    private final ExecutorService executor;
    private final StringBuilder log = new StringBuilder("AudioMixer");

    /**
     * Filled in by initParams; each adjuster converts to these values, and they set the byte
     * counts and the WAV header.
     */
    protected int channels;
    protected int sampleRate;

    private File[] tempFiles;// 臨時 PCM 檔案 (每個 audio 的對應檔案
    /**
     * Per clip: true when the clip has audio, its adjuster reported no error and its temp file
     * exists.
     */
    private boolean[] active;
    private AudioAdjuster[] adjusters;

    /**
     * Expected output length in bytes, used only to place the fade-out.
     */
    private long totalBytes;
    private long writtenBytes;
    /**
     * Length of the fade-in and fade-out regions in bytes.
     */
    private long fadeLength;

    public AudioMixer(List<AudioClip> audios, ExecutorService executor, int mixMode) {
        this(audios, executor, mixMode, false, false);
    }

    public AudioMixer(
            List<AudioClip> audios, ExecutorService executor, int mixMode,
            boolean fadeIn, boolean fadeOut) {
        this.executor = executor;
        this.audios = audios;
        this.mode = mixMode;
        this.fadeIn = fadeIn;
        this.fadeOut = fadeOut;
    }

    /**
     主流程
     */
    private File doMix() throws InterruptedException, TimeoutException, IOException {
        AppLog.d("AudioMixer", "mix()");
        int numOfAudio = audios.size();
        // An empty list throws; mixAll catches it and returns null.
        if (0 == numOfAudio) throw new RuntimeException("numOfAudio==0");
        boolean hasAudio = false;
        for (int i = 0; i < numOfAudio; i++) {
            AudioClip audio = audios.get(i);
            if (audio.hasAudio) {
                hasAudio = true;
                break;
            }
        }

        // Returns before any task is started or any temp file is allocated.
        if (!hasAudio) {
            AppLog.d("AudioMixer", "No audio found.");
            return null;
        }
        tempFiles = new File[numOfAudio];
        adjusters = new AudioAdjuster[numOfAudio];

        // One count per clip, including clips without audio, because each adjuster counts down
        // once.
        CountDownLatch latch = new CountDownLatch(numOfAudio);

        long totalTimeUs = 0;
        for (int i = 0; i < numOfAudio; i++) {
            AudioClip audio = audios.get(i);
            tempFiles[i] = FileUtils.getCacheFile("decode_pcm_" + i + ".pcm");
            adjusters[i] = createAdjuster(latch, audio, i, channels, sampleRate, tempFiles[i]);
            executor.execute(adjusters[i]);
            // Overlaid output lasts as long as the longest clip, and appended output lasts as long
            // as all clips together. For clips of 3 s and 5 s, the total is 5 s in mode 2 and 8 s
            // in mode 1.
            if (mode == 2) {
                totalTimeUs = Math.max(totalTimeUs, audio.endTime - audio.startTime);
            } else if (mode == 1) {
                totalTimeUs += audio.endTime - audio.startTime;
            }
        }

        float secTime = totalTimeUs * 1.0f / 1000000;
        // Bytes = seconds × rate × channels × 2 bytes per sample. For 5 s at 44100 Hz stereo: 5 ×
        // 44100 × 2 × 2 = 882000.
        totalBytes = (long) (secTime * sampleRate * channels * 2);

        // The fade is 10% of the total, capped at 2 s. At 5 s it is 0.5 s, or 88200 bytes at 44100
        // Hz stereo; at 30 s or more it is 2 s.
        long fadeTimeUs = (long) (Math.min(2000000, totalTimeUs * 0.1));
        float secTimeFade = fadeTimeUs * 1.0f / 1000000;
        fadeLength = (long) (secTimeFade * sampleRate * channels * 2);
        AppLog.d("AudioMixer", "totalBytes:" + totalBytes);
        AppLog.d("AudioMixer", "totalTimeUs:" + totalTimeUs);
        int waitSeconds = 0;

        if (mode == 2) {
            // Whole seconds (the long division truncates) times two, and also times the clip count
            // in mode 2. For three clips with a 500 s longest clip, mode 2 waits 3000 s; the 180 s
            // floor below applies to short mixes.
            waitSeconds = (int) (totalTimeUs / 1000000 * numOfAudio * 2);
        } else if (mode == 1) {
            waitSeconds = (int) (totalTimeUs / 1000000 * 2);
        }
        AppLog.d("AudioMixer", "waitSeconds:" + waitSeconds);
        log.append(" await():").append(waitSeconds);
        boolean response = latch.await(Math.max(180, waitSeconds), TimeUnit.SECONDS);  // 最多等待xx秒

        log.append(response);
        AppLog.i("await() " + response);
        // A timeout is thrown to mixAll, which catches it and returns null.
        if (!response) throw new TimeoutException("Process audio takes too long time");
        return mergeStreams(numOfAudio);
    }

    /**
     * Protected factory, so a subclass can supply its own adjuster.
     */
    protected AudioAdjuster createAdjuster(
            CountDownLatch latch,
            AudioClip audio, int index,
            int channels, int sampleRate, File targetFile) {
        return new AudioAdjuster(latch, audio, index, channels, sampleRate, targetFile);
    }

    protected void initParams() {
        AppLog.d("AudioMixer", "initParams()");
        // Only the channels and sampleRate of the returned clip are used.
        AudioClip minAud = PcmProcessor.computeParams(audios,log);
        channels = minAud.channels;
        sampleRate = minAud.sampleRate;

        AppLog.d("AudioMixer", "minChannels:" + channels);
        AppLog.d("AudioMixer", "minSampleRate:" + sampleRate);
        log.append(" mode:").append(mode);
        log.append(" minSampleRate:").append(sampleRate);
        log.append(" minChannels:").append(channels);
        log.append(" numOfAudio:").append(audios.size());
        log.append(" mixMode:").append(mode);
    }

    /**
     * Opens a stream for each active clip, sums the active volumes and picks the longest active
     * clip, which decides when overlaid mixing ends. It then writes the raw mix, checks for an
     * interrupt and converts the result to WAV.
     */
    protected File mergeStreams(final int numOfFile) throws IOException, InterruptedException {
        active = new boolean[numOfFile];
        float[] volumes = new float[numOfFile];
        FileInputStream[] streams = new FileInputStream[numOfFile];
        boolean[] isRepeat = new boolean[numOfFile];
        float totalVolume = 0;
        int longestIndex = 0;
        boolean allError = true;
        long longestTime = 0;
        for (int i = 0; i < numOfFile; i++) {
            AudioClip audio = audios.get(i);
            AppLog.d("AudioMixer", "hasAudio:" + audio.hasAudio + " hasError:" + audio.hasError + " isRepeat:" + audio.isRepeat);
            log.append(String.format(" [%s:%s, %s, %s, %s, %s] ",
                    i, audio.hasAudio, audio.hasError, audio.startTime, audio.endTime, tempFiles[i].exists()));
            isRepeat[i] = audio.isRepeat;  // 較短的 audio 是否要重複撥放
            // 判斷目前 audio 是否無誤或不為空
            active[i] = audio.hasAudio && !audio.hasError && tempFiles[i].exists();
            if (active[i]) {
                streams[i] = new FileInputStream(tempFiles[i].getAbsolutePath());
                volumes[i] = audio.volume;
                totalVolume += audio.volume;
                long durUs = audio.endTime - audio.startTime;
                // The comparison is strict, so among clips of equal length the first one wins.
                if (durUs > longestTime) {
                    longestTime = durUs;
                    longestIndex = i;
                }
                allError = false;
            }
        }

        // When every clip is inactive, no output file is created.
        if (allError) {
            log.append(" allError");
            return null;
        }

        long time = System.currentTimeMillis();
        File outPcmFile = FileUtils.getFile("Audios", "out_pcm_" + mode + ".pcm", true);
        AppLog.d("AudioMixer", "outPcmFile:" + outPcmFile.getAbsolutePath());
        // The 64 KB buffer batches the byte-by-byte writes of writeSample. try-with-resources
        // closes the output even if mixing throws.
        try (BufferedOutputStream outStream = new BufferedOutputStream(new FileOutputStream(outPcmFile), 65536)) {// 輸出的檔案
            log.append(" mixing");
            AppLog.d("AudioMixer", "mixing");
            writtenBytes = 0;
            if (mode == 2) {
                mixConcurrent(volumes, isRepeat, totalVolume, longestIndex, streams, outStream);
            } else if (mode == 1) {
                mixSequential(volumes, streams, outStream);
            }
        } finally {
            for (int i = 0; i < numOfFile; i++) {
                // Only active slots hold a stream. Mode 2 may reopen a stream, but it stores the
                // new one in the same slot, so this closes the current one.
                if (active[i]) streams[i].close();
            }
            long mixTime = System.currentTimeMillis() - time;
            AppLog.d("AudioMixer", "mixing time:" + mixTime);
            log.append(" time:").append(mixTime);
        }

        // The mix loops stop quietly on interrupt, so this check keeps a partial mix from being
        // converted to WAV.
        if (Thread.currentThread().isInterrupted()) throw new InterruptedException();

        AppLog.d("AudioMixer", "outPcmFile done, size:" + outPcmFile.length());
        log.append(outPcmFile.getAbsolutePath());
        log.append(" size:").append(outPcmFile.length()).append(" exists:").append(outPcmFile.exists());

        return convertToWav(outPcmFile);
    }

    /**
     *concurrent mode 同時撥放
     */
    private void mixConcurrent(float[] volumes, boolean[] isRepeat, float totalVolume,
                               int longestIndex, FileInputStream[] streams, BufferedOutputStream outStream)
            throws IOException, InterruptedException {
        // numOfBytes holds each clip's byte count from its latest read; it stays -1 once a
        // non-repeating clip is exhausted, and noMoreData stops further reads from that clip.
        int [] numOfBytes = new int[volumes.length];
        boolean[] noMoreData = new boolean[isRepeat.length];
        byte[][] byteFiles = new byte[volumes.length][65536];
// 讀取輸入串流
        boolean isEnd = false;
        for(int i =0;i<volumes.length;i++){
            // The weights are normalised to sum to 1, so volumes 1.0 and 0.5 become about 0.667
            // and 0.333.
            volumes[i] /= totalVolume;
            AppLog.d("AudioMixer", "volume:" + volumes[i] +" length:"+volumes.length);
        }
        // Each pass reads one chunk per active clip, then mixes as many samples as the longest
        // clip's chunk holds.
        while (!Thread.currentThread().isInterrupted()) {
            for (int i = 0; i < tempFiles.length; i++) {
                if (!active[i]) continue;
                if (!noMoreData[i]) {
                    numOfBytes[i] = streams[i].read(byteFiles[i]);
                }
                // The end of the longest clip ends the whole mix, even when other clips still have
                // data.
                if (numOfBytes[i] == -1) {
                    if (i == longestIndex) {
                        isEnd = true;
                        break;
                    }
                    // A repeating clip is reopened and read again from its start.
                    if (isRepeat[i]) { // 這首歌已經撥完
                        streams[i].close();
                        streams[i] = new FileInputStream(tempFiles[i].getAbsolutePath());
                        numOfBytes[i] = streams[i].read(byteFiles[i]);
                    } else {
                        noMoreData[i] = true;
                    }
                }
                // A repeating clip starts over inside the chunk, so it plays on with no gap.
                while (isRepeat[i] && i != longestIndex && numOfBytes[i] > 0
                        && numOfBytes[i] < byteFiles[i].length) {
                    // Fills the rest of the chunk. At end of file it reopens the clip and loops,
                    // so the next read starts from the clip's beginning.
                    int n = streams[i].read(byteFiles[i], numOfBytes[i], byteFiles[i].length - numOfBytes[i]);
                    if (n > 0) {
                        numOfBytes[i] += n;
                    } else {
                        streams[i].close();
                        streams[i] = new FileInputStream(tempFiles[i].getAbsolutePath());
                    }
                }
            }
            if (isEnd) return;

            // Steps two bytes per little-endian 16-bit sample: bytes 0x34, 0x12 give 0x1234. A
            // clip adds only below its own read count, and the output follows the longest clip's
            // read.
            for (int j = 0; j < numOfBytes[longestIndex] - 1; j += 2) {
                boolean mixed = false;
                int mixedSample = 0;
                for (int x = 0; x < byteFiles.length; x++) {
                    if (!active[x]) continue;
                    if (j < numOfBytes[x] && !noMoreData[x]) {
                        int highByte = byteFiles[x][j + 1] & 0xFF;
                        // The compound += truncates toward zero after each clip's weighted float
                        // is added. The sum is not clamped here; writeSample clamps it.
                        mixedSample += (short) (byteFiles[x][j] & 0xFF | highByte << 8) * volumes[x];
                        mixed = true;
                    }
                }

                if (mixed) writeSample(outStream, mixedSample);
            }
        }

        // The loop above ends only by return or by interrupt, so reaching this line means the
        // thread was interrupted.
        if (Thread.currentThread().isInterrupted()) throw new InterruptedException();

    }

    /**
     * sequential mode 依序撥放
     * */
    private void mixSequential(float[] volume, FileInputStream[] streams, BufferedOutputStream outStream)
            throws IOException, InterruptedException {
        // One buffer is reused for every clip, because clips are written one after another.
        byte[] byteFile = new byte[65536];
        for (int i = 0; i < tempFiles.length; i++) {
            AudioClip audio = audios.get(i);
            long durUs = audio.endTime - audio.startTime;
            // Expected byte length of the clip: 2 s at 44100 Hz stereo is 2000000 × 2 × 2 × 44100
            // / 1000000 = 352800.
            long numOfBytes = (durUs * 2 * channels * sampleRate / 1000000);

            if (active[i]) {
                int bytesRead;
                long totalRead = 0;
                while (!Thread.currentThread().isInterrupted()) {
                    bytesRead = streams[i].read(byteFile);
                    if (bytesRead > 0) {
                        totalRead += bytesRead;
                        for (int j = 0; j < bytesRead - 1; j += 2) {
                            int sample = (short) ((byteFile[j] & 0xFF) | ((byteFile[j + 1] & 0xFF) << 8));
                            // Volumes are not normalised in this mode, so a weight above 1 can
                            // exceed 16 bits; writeSample clamps the result.
                            sample *= volume[i];
                            writeSample(outStream, sample);
                        }

                    } else {
                        AppLog.d("AudioMixer", "numOfBytes:" + numOfBytes + " bytesRead:" +totalRead);
                        // When decoded data is shorter than expected, silence pads it to the
                        // expected length rounded down to a multiple of 4 (352801 becomes 352800).
                        // Longer data is kept as it is.
                        long setBytes = (numOfBytes / 4) * 4;
                        if (setBytes > totalRead) writeSilence(outStream, setBytes - totalRead);
                        break;
                    }
                }
                if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
            } else {
                // A failed or silent clip still takes up its time as silence, so the clips after
                // it keep their positions.
                writeSilence(outStream, (numOfBytes / 4) * 4);
            }
        }
        if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
    }

    // 刪除暫存檔
    private void deleteTempFiles() {
        AppLog.d("AudioMixer", "release");
        // tempFiles is null when doMix returned or threw before allocating it.
        if (tempFiles != null) {
            for (File file : tempFiles) {
                if (file.exists()) file.delete();
            }
        }
    }

    /**
     *寫入靜音
     * */
    private void writeSilence(BufferedOutputStream outStream, long numOfBytes) throws IOException, InterruptedException {
        // Writes one byte at a time and checks for an interrupt on each byte, so a long gap can be
        // cancelled partway.
        for (int k = 0; k < numOfBytes; k++) {
            if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
            outStream.write(0x00);
        }
    }

    /**
     * writtenBytes includes this sample. Fade-in scales by writtenBytes / fadeLength. Fade-out
     * scales down over the last fadeLength bytes of totalBytes (silent past it), and fade-in wins
     * where the two overlap. writeSilence does not advance this counter.
     */
    private void writeSample(BufferedOutputStream outStream, int sampleValue) throws IOException {
        // Counting before scaling means the first sample already has a non-zero fade-in ratio.
        writtenBytes += 2;
        float ratio = 1.0f;
        //淡入: 開頭一段 (最多 2 秒)
        if (writtenBytes <= fadeLength) {
            if (fadeIn) {
                // With fadeLength 88200, the sample ending at byte 44100 is scaled by 0.5.
                ratio = 1.0f * writtenBytes / fadeLength;
            }
        }
        //淡出: 結尾一段 (最多 2 秒)
        else if (writtenBytes >= (totalBytes - fadeLength) && fadeOut) {
            // With totalBytes 882000 and fadeLength 88200, the sample ending at byte 860000 is
            // scaled by 22000 / 88200, about 0.25; past totalBytes the ratio is 0.
            ratio = Math.max(0f, 1.0f * (totalBytes - writtenBytes) / fadeLength);
        }
        int afterFade = (int) (sampleValue * ratio);
        if (afterFade > Short.MAX_VALUE) {
            afterFade = Short.MAX_VALUE;
        } else if (afterFade < Short.MIN_VALUE) {
            afterFade = Short.MIN_VALUE;
        }
        // Little-endian, low byte first, the same order the mix loops read.
        outStream.write((byte) (afterFade & 0xff));
        outStream.write((byte) ((afterFade >>> 8) & 0xff));
    }


    /**
     * Returns the WAV, or null when nothing has audio, every clip failed, or an exception occurs.
     * Temp PCM files are always deleted; an interrupt skips the log dump and stays set.
     */
    public File mixAll() {
        File wavFile = null;
        try {
            long time = System.currentTimeMillis();
            // initParams must come first: doMix uses channels and sampleRate for the adjusters and
            // for the byte counts.
            initParams();
            wavFile = doMix();
            AppLog.d("AudioMixer", "Audio Mix Processing Time:" + (System.currentTimeMillis() - time));
        } catch (InterruptedException e) {
            // kept for the caller, which is being cancelled
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            e.printStackTrace();
            log.append(e.getMessage());
            log.append(Log.getStackTraceString(e));
            dumpLog();
        } finally {
            // Runs on every outcome, including a timeout while adjusters may still be writing.
            deleteTempFiles();
            log.append(" done");
        }

        AppLog.d("AudioMixer", " call() path:" + wavFile);
        return wavFile;
    }

    /**
     * Prints this mixer's trace followed by each adjuster's; adjusters is null until doMix creates
     * them.
     */
    public void dumpLog() {
        DebugLog.log(log.toString());
        if (adjusters != null) {
            for (AudioAdjuster runnable : adjusters) {
                if (runnable != null) runnable.dumpLog();
            }
        }
    }

    /**
     * 16 bits matches the sample size that writeSample writes. The output name depends only on
     * mode, and the raw PCM is deleted once the WAV is written.
     */
    protected File convertToWav(File pcmFile) {
        log.append(" pcm2wav");
        AppLog.d("AudioMixer", "pcm2wav");
        File wavFile = FileUtils.getFile("Audios", "out_wav_" + mode + ".wav", true);
        int bits = 16;
        WavWriter.write(sampleRate, bits, channels, pcmFile, wavFile);
        pcmFile.delete();

        AppLog.d("AudioMixer", "pcm2wav done, size:" + wavFile.length());
        log.append(wavFile.getAbsolutePath());
        log.append(" size:").append(wavFile.length()).append(" exists:").append(wavFile.exists());
        return wavFile;
    }
}
