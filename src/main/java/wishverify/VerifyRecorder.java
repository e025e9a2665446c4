/*
 * Drives all registered parts together and turns their end into listener events. stop reports the
 * audio part's measurements, while cancel deletes both files instead.
 */
package wishverify;

import android.content.Context;

import com.veldavan.face.utils.FileUtil;

import java.io.IOException;

/**
 * 意愿验证录制器：同时录制屏幕与声音，结束时以声音的测量结果回调。
 */
public class VerifyRecorder extends RecordController {
    /** 声音部分，由 {@link AudioRecorder} 注册时设置 */
    AudioRecorder audio;
    private volatile boolean recording;

    public VerifyRecorder(Context context, RecordConfig config) {
        super(config);
    }

    public void prepare() throws IOException {
        for (Part part : parts) {
            // An IOException from one part stops the loop, leaving the later parts unprepared.
            part.prepare();
        }
    }

    /** onStart 先于各部分开始，使声音线程的回调总在其后 */
    public void start() {
        recording = true;
        recordEventListener.onStart();
        for (Part part : parts) {
            part.start();
        }
    }

    public boolean isRecording() {
        return recording;
    }

    /** 结束录制，回调 onStop 与录制结果 */
    public void stop() {
        // Parts are stopped first, so the audio thread has been joined and its figures are final
        // when they are reported.
        end();
        recordEventListener.onStop();
        // Requires an AudioRecorder built with this recorder, since that constructor is what sets
        // audio.
        recordEventListener.onRecordFinished(config.videoPath, config.audioPath,
                audio.durationMills, audio.maxDbLevel, audio.dbLevelMatchDurationMills);
    }

    /** 取消录制：不回调结果，删除音视频文件后回调 onCancel */
    public void cancel() {
        end();
        // Deleting after the parts stop means the writers have already closed their files.
        FileUtil.deleteFile(config.videoPath);
        FileUtil.deleteFile(config.audioPath);
        recordEventListener.onCancel();
    }

    private void end() {
        recording = false;
        for (Part part : parts) {
            part.stop();
        }
    }
}
