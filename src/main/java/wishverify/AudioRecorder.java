/*
 * Captures microphone audio on its own thread, writing the raw PCM bytes to audioPath and updating
 * duration and loudness figures after every read. The constructor registers it with the
 * VerifyRecorder, which calls prepare, start and stop in that order. stop joins the read thread
 * before releasing anything, so the volatile results are final once stop returns. In fast mode the
 * read thread itself reports an over-long recording through the recorder's listener.
 */
package wishverify;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * 声音录制：从麦克风读取 PCM 原样写入 audioPath，并按读到的采样计算时长与分贝。
 *
 * <p>时长由采样数得出（采样数 / 采样率 / 声道数）；每次读取的分贝为 10·log10(采样平方的均值)，
 * 静音为 0；dbLevelMatchDurationMills 为从开始到第一次达到 audioMiniDb 的读取之前的时长，
 * 一直未达到时为整个时长。</p>
 */
public class AudioRecorder implements RecordController.Part {
    private static final String TAG = "AudioRecorder";
    private final VerifyRecorder recorder;
    private final RecordConfig config;

    private AudioRecord audioRecord;
    private OutputStream output;
    private byte[] buffer;
    private Thread readThread;
    private volatile boolean running;

    private long samples;
    private boolean levelMatched;
    private boolean invalidReported;
    volatile long durationMills;
    volatile int maxDbLevel;
    volatile long dbLevelMatchDurationMills;

    public AudioRecorder(VerifyRecorder recorder, RecordConfig config) {
        this.recorder = recorder;
        this.config = config;
        recorder.audio = this;
        recorder.register(this);
    }

    @SuppressLint("MissingPermission")
    @Override
    public void prepare() throws IOException {
        int channelMask = config.audioChannelCount == 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
        int bufferSize = AudioRecord.getMinBufferSize(config.audioSampleRate, channelMask, config.audioEncoding);
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, config.audioSampleRate, channelMask,
                config.audioEncoding, bufferSize);
        buffer = new byte[bufferSize];
        output = new FileOutputStream(config.audioPath);
    }

    @Override
    public void start() {
        audioRecord.startRecording();
        running = true;
        readThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (running) {
                        int read = audioRecord.read(buffer, 0, buffer.length);
                        // Reads that return zero or a negative error code are skipped, and the
                        // loop polls again.
                        if (read > 0) {
                            output.write(buffer, 0, read);
                            measure(read);
                        }
                    }
                } catch (IOException e) {
                    // A write failure ends the read loop, while the AudioRecord stays started
                    // until stop.
                    Log.w(TAG, "audio write failed", e);
                }
            }
        }, "AudioRecorder");
        readThread.start();
    }

    private void measure(int length) {
        boolean eightBit = config.audioEncoding == AudioFormat.ENCODING_PCM_8BIT;
        int count = eightBit ? length : length / 2;
        double sumSquares = 0;
        for (int i = 0; i < count; i++) {
            // 16-bit samples are little-endian, so bytes 0x34, 0x12 give 0x1234 = 4660. 8-bit
            // samples are unsigned around 128, so 0x80 gives 0 and 0xFF gives 127. With 16-bit
            // input, a trailing odd byte is not measured.
            int sample = eightBit ? (buffer[i] & 0xFF) - 128
                    : (short) ((buffer[2 * i] & 0xFF) | (buffer[2 * i + 1] << 8));
            sumSquares += (double) sample * sample;
        }
        double meanSquare = count == 0 ? 0 : sumSquares / count;
        // For example, a steady sample of 100 gives a mean square of 10000 and a level of 40.
        int level = meanSquare > 0 ? (int) (10 * Math.log10(meanSquare)) : 0;
        long before = durationMills;
        samples += count;
        // Counts the samples of all channels, so at 16000 Hz stereo, 6400 samples make 200 ms.
        durationMills = samples * 1000 / ((long) config.audioSampleRate * config.audioChannelCount);
        maxDbLevel = Math.max(maxDbLevel, level);
        if (!levelMatched) {
            levelMatched = level >= config.audioMiniDb;
            // Once matched, the value freezes at the duration before the matching read; until then
            // it tracks the full duration.
            dbLevelMatchDurationMills = levelMatched ? before : durationMills;
        }
        // A negative maxTimeMills disables the check, and invalidReported limits the report to
        // once per recorder.
        if (config.fastMode && !invalidReported && config.maxTimeMills >= 0 && durationMills > config.maxTimeMills) {
            invalidReported = true;
            recorder.recordEventListener.onRecordInvalid(config.videoPath, config.audioPath,
                    durationMills, maxDbLevel, dbLevelMatchDurationMills);
        }
    }

    @Override
    public void stop() {
        running = false;
        try {
            // Joining first ensures no read or write runs while the AudioRecord is released and
            // the stream closed.
            readThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        audioRecord.stop();
        audioRecord.release();
        try {
            output.close();
        } catch (IOException e) {
            Log.w(TAG, "audio close failed", e);
        }
    }
}
