package com.veldavan.wish.evidence;

import android.util.DisplayMetrics;
import android.util.Log;

import java.io.IOException;

import wishverify.AudioRecorder;
import wishverify.ScreenRecorder;
import wishverify.VerifyRecorder;

/**
 * Handler 线程中执行的录制初始化任务。
 *
 * <p>在 {@link EvidenceService#startRecording()} 中通过 {@code handler.post()} 提交，
 * 在同一线程中顺序执行：
 * <ol>
 *   <li>获取 MediaProjection；</li>
 *   <li>创建 {@link VerifyRecorder} 并注册事件监听；</li>
 *   <li>创建 {@link ScreenRecorder} 与 {@link AudioRecorder}；</li>
 *   <li>prepare + start。</li>
 * </ol>
 * </p>
 */
public class StartRecordingTask implements Runnable {

    /** 宿主 Service 引用 */
    private final EvidenceService evidenceService;

    public StartRecordingTask(EvidenceService evidenceService) {
        this.evidenceService = evidenceService;
    }

    @Override
    public void run() {
        // 1. 获取 MediaProjection
        EvidenceService.callRequestMediaProjection(evidenceService);

        // 2. 初始化录制器（防止重复初始化）
        if (evidenceService.recorder == null && evidenceService.mediaProjection != null) {
            DisplayMetrics metric = evidenceService.getResources().getDisplayMetrics();
            try {
                // 2a. 初始化 VerifyRecorder 并注册事件监听
                evidenceService.recorder = new VerifyRecorder(evidenceService, evidenceService.config);
                // The listener is set before prepare and start so the first events from the
                // recorder reach the service.
                evidenceService.recorder.recordEventListener = evidenceService;
                // 2b. 初始化 ScreenRecorder
                new ScreenRecorder(evidenceService.recorder, evidenceService.mediaProjection,
                        evidenceService.config.width, evidenceService.config.height, metric.densityDpi,
                        evidenceService.config.bitrate, evidenceService.config.frameRate, evidenceService.config.iFrameInterval);
                // 2c. 初始化 AudioRecorder
                new AudioRecorder(evidenceService.recorder, evidenceService.config);
                // 2d. prepare + start
                evidenceService.recorder.prepare();
                evidenceService.recorder.start();
            } catch (IOException e) {
                e.printStackTrace();
                // The half-built recorder is dropped so that a later start sets up a new one.
                evidenceService.recorder = null;
                evidenceService.onError("Z7014", Log.getStackTraceString(e));
            }
        }
    }
}
