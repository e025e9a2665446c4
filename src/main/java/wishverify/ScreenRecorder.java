/*
 * Records the screen by rendering a MediaProjection virtual display into a video encoder's input
 * surface and muxing the encoder output into an MP4 at videoPath. prepare builds the encoder,
 * surface and muxer. start creates the display and starts the encoder and a drain thread. stop
 * ends the drain thread before releasing everything, so only the drain thread touches the muxer
 * and its track state until stop has joined it.
 */
package wishverify;

import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * 屏幕录制：MediaProjection 的虚拟屏幕输出到视频编码器，编码结果封装为 MP4 写入 videoPath。
 */
public class ScreenRecorder implements RecordController.Part {
    private static final String TAG = "ScreenRecorder";
    /**
     * Each dequeue waits up to 10 ms, so the drain loop rechecks running at least that often and
     * stop's join returns soon after running is cleared.
     */
    private static final long DEQUEUE_TIMEOUT_US = 10_000;

    private final RecordConfig config;
    private final MediaProjection projection;
    /**
     * Size, density and encoding figures come from the constructor; from config only the codec and
     * output path are used.
     */
    private final int width;
    private final int height;
    private final int dpi;
    private final int bitrate;
    private final int frameRate;
    private final int iFrameInterval;

    private MediaCodec encoder;
    private Surface surface;
    private MediaMuxer muxer;
    private VirtualDisplay virtualDisplay;
    private Thread drainThread;
    private volatile boolean running;
    private int trackIndex = -1;
    private boolean muxerStarted;

    public ScreenRecorder(RecordController controller, MediaProjection projection, int width, int height,
                          int dpi, int bitrate, int frameRate, int iFrameInterval) {
        this.config = controller.config;
        this.projection = projection;
        this.width = width;
        this.height = height;
        this.dpi = dpi;
        this.bitrate = bitrate;
        this.frameRate = frameRate;
        this.iFrameInterval = iFrameInterval;
        controller.register(this);
    }

    @Override
    public void prepare() throws IOException {
        MediaFormat format = MediaFormat.createVideoFormat(config.videoCodec, width, height);
        // Surface input means frames come from createInputSurface, which must be called after
        // configure and before start.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iFrameInterval);
        encoder = MediaCodec.createEncoderByType(config.videoCodec);
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        surface = encoder.createInputSurface();
        muxer = new MediaMuxer(config.videoPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    }

    @Override
    public void start() {
        // Android 14 起必须先注册回调才能创建虚拟屏幕
        projection.registerCallback(new MediaProjection.Callback() {
        }, new Handler(Looper.getMainLooper()));
        // The virtual display draws into the encoder surface, so frames flow as soon as the
        // encoder starts.
        virtualDisplay = projection.createVirtualDisplay(TAG, width, height, dpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC, surface, null, null);
        encoder.start();
        running = true;
        drainThread = new Thread(new Runnable() {
            @Override
            public void run() {
                drain();
            }
        }, TAG);
        drainThread.start();
    }

    /** 取出编码结果写入封装器，直到停止或编码结束 */
    private void drain() {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (running) {
            int index = encoder.dequeueOutputBuffer(info, DEQUEUE_TIMEOUT_US);
            // The output format arrives once before the first encoded frame, so the track is added
            // and the muxer started only then. Other negative indices, such as a timeout, just
            // loop.
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                trackIndex = muxer.addTrack(encoder.getOutputFormat());
                muxer.start();
                muxerStarted = true;
            } else if (index >= 0) {
                ByteBuffer data = encoder.getOutputBuffer(index);
                // Codec config buffers are skipped because the output format already carries that
                // data.
                boolean config = (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
                if (muxerStarted && !config && info.size > 0 && data != null) {
                    muxer.writeSampleData(trackIndex, data, info);
                }
                // Every dequeued buffer is returned to the codec, whether it was written or not.
                encoder.releaseOutputBuffer(index, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    break;
                }
            }
        }
    }

    /** 不等待可能永远不会到来的结束帧：停止取数后直接释放 */
    @Override
    public void stop() {
        running = false;
        try {
            drainThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // The display is released before the encoder stops, so nothing renders into a stopped
        // surface.
        virtualDisplay.release();
        encoder.stop();
        encoder.release();
        if (surface != null) {
            surface.release();
        }
        // MediaMuxer.stop throws when the muxer never started, which happens if no format change
        // arrived.
        if (muxerStarted) {
            muxer.stop();
        }
        muxer.release();
    }
}
