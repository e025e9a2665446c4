/*
 * Runs screen and audio evidence recording as an Android service and turns the recorder's events
 * into VoiceResponse or WishResponse results for an EvidenceListener. Settings arrive as Intent
 * extras through onBind, ACTION_INIT or callApplyIntentParams, and they fill config, resultCode
 * and projectionIntent. ACTION_START queues StartRecordingTask on a private HandlerThread; that
 * task obtains the MediaProjection and builds the recorder. Recorder events come back through the
 * RecordEventListener methods, where buildResponse applies the duration and decibel limits from
 * config. Start, stop and cleanup work is posted to the same handler, so each runs after anything
 * queued earlier.
 */
package com.veldavan.wish.evidence;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Log;

import com.veldavan.face.log.RecordLevel;
import com.veldavan.face.log.RecordService;
import com.veldavan.face.utils.FileUtil;
import com.veldavan.face.utils.MiscUtil;
import com.veldavan.voice.api.VoiceResponse;
import com.veldavan.wish.api.WishResponse;

import wishverify.EvidenceCallback;
import wishverify.EvidenceListener;
import wishverify.RecordBinder;
import wishverify.RecordConfig;
import wishverify.RecordController;
import wishverify.ServiceCleanupTask;
import wishverify.ServiceStarter;
import wishverify.ServiceStopTask;
import wishverify.VerifyRecorder;

/**
 * 屏幕录制后台 Service，负责管理 {@link VerifyRecorder} 的生命周期，
 * 并将录制结果（成功/无效/错误/取消）回调给调用方。
 *
 * <p>Intent ACTION 说明：
 * <ul>
 *   <li>{@code ACTION_INIT}：仅写入配置参数，不触发录制；</li>
 *   <li>{@code ACTION_START}：触发 {@link #startRecording()} 开始录制；</li>
 *   <li>{@code ACTION_STOP}：触发 {@link #stopService()} 停止录制并释放资源。</li>
 * </ul>
 * </p>
 */
public class EvidenceService extends Service implements RecordController.RecordEventListener {

    /**
     * Also used as the name of handlerThread.
     */
    public static final String TAG = "EvidenceService";

    /** 录制内部使用的后台 HandlerThread（Priority MAX） */
    public HandlerThread handlerThread;
    /** 关联于 {@link #handlerThread} 的 Handler，录制操作在此线程执行 */
    public Handler       handler;

    /** 屏幕录制器（{@link VerifyRecorder} 实例）*/
    public VerifyRecorder recorder;
    /** 录制参数配置，由 Intent extras 填充 */
    public RecordConfig   config = new RecordConfig();
    /** MediaProjection 授权结果码 */
    public int                     resultCode;
    /** MediaProjection 授权 Intent（包含用户授权信息） */
    public Intent                  projectionIntent;
    /** 实际使用的 MediaProjection 实例，由 {@link #requestMediaProjection()} 获取 */
    public MediaProjection         mediaProjection;
    /** MediaProjectionManager，通过 resultCode + projectionIntent 获取 MediaProjection */
    public MediaProjectionManager  projectionManager;
    /** 录制结果回调 */
    public EvidenceListener        callback;
    /** 临时保存的无效原因，供 buildResponse 覆盖 reason 字段使用 */
    public String                  pendingError = null;
    /** 用于同步录制器停止操作的锁 */
    public static final Object LOCK = new Object();
    /** 是否已经因错误触发了停止操作（防重复回调） */
    public volatile boolean stopped = false;

    /**
     * Binding passes a null callback, so it clears any listener set earlier; callApplyIntentParams
     * is the entry that hands one in.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // 绑定时从 Service Intent 中应用参数
        applyIntentParams(intent, null);
        return new EvidenceService.ServiceBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        // Any other action is ignored, as is the null intent of a sticky restart. ACTION_INIT, like
        // onBind, also resets the callback to null.
        if ("ACTION_INIT".equals(action)) {
            // 仅初始化参数，不触发录制
            applyIntentParams(intent, null);
        } else if ("ACTION_START".equals(action)) {
            // 开始录制
            startRecording();
        } else if ("ACTION_STOP".equals(action)) {
            // 停止录制并释放资源
            stopService();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * 从 Intent extras 应用录制参数，并存储 resultCode 和 projectionIntent。
     *
     * @param intent   携带录制参数的 Intent（可为 null）
     * @param callback 回调实例（可为 null）
     */
    public final void applyIntentParams(Intent intent, EvidenceListener callback) {
        // The callback is replaced before the null check, so a null intent still clears it.
        this.callback = callback;
        if (intent == null) {
            return;
        }
        // resultCode is 0 when the extra is missing. The whole intent is kept as projectionIntent,
        // so the projection grant must travel in the same intent as the recording settings.
        this.resultCode = intent.getIntExtra("INTENT_RESULT_CODE", 0);
        this.projectionIntent = intent;
        this.config.setVideoCodec(intent.getStringExtra("INTENT_VIDEO_CODEC"));
        // Defaults for missing extras: 60 frames per second, bitrate 6000000, 720 by 1280, I-frame
        // interval 1.
        this.config.frameRate = intent.getIntExtra("INTENT_VIDEO_FRAME_RATE", 60);
        this.config.bitrate = intent.getIntExtra("INTENT_VIDEO_BITRATE", 6000000);
        this.config.width = intent.getIntExtra("INTENT_WIDTH", 720);
        this.config.height = intent.getIntExtra("INTENT_HEIGHT", 1280);
        this.config.iFrameInterval = intent.getIntExtra("INTENT_I_FRAME", 1);
        this.config.videoPath = intent.getStringExtra("INTENT_VIDEO_PATH");
        // Audio defaults: 1 channel, bit-rate value 16 passed through the setter, 16000 sample
        // rate, and a minimum dB of 45.
        this.config.audioChannelCount = intent.getIntExtra("INTENT_AUDIO_CHANNEL_COUNT", 1);
        this.config.setAudioBitRate(intent.getIntExtra("INTENT_AUDIO_BIT_RATE", 16));
        this.config.audioSampleRate = intent.getIntExtra("INTENT_AUDIO_SAMPLE_RATE", 16000);
        this.config.audioMiniDb = intent.getIntExtra("INTENT_AUDIO_MINI_DB", 45);
        this.config.audioPath = intent.getStringExtra("INTENT_AUDIO_PATH");
        // Times arrive in seconds and are stored in milliseconds, so 30 becomes 30000. A missing
        // extra gives -1 * 1000 = -1000, which buildResponse treats as no limit because its checks
        // require a value of 0 or more.
        this.config.miniTimeMills = intent.getIntExtra("INTENT_MINI_TIME", -1) * 1000;
        this.config.maxTimeMills = intent.getIntExtra("INTENT_MAX_TIME", -1) * 1000;
        this.config.fastMode = intent.getBooleanExtra("INTENT_FAST_MODE", false);
    }

    /** 供外部任务调用的静态入口：停止录制器并停止 Service */
    public static void callStopRecording(EvidenceService service) {
        service.stopRecording();
    }

    /** 供外部调用的静态入口：应用录制参数与回调 */
    public static void callApplyIntentParams(EvidenceService service, Intent intent, EvidenceListener callback) {
        service.applyIntentParams(intent, callback);
    }

    /** 供外部任务调用的静态入口：请求 MediaProjection */
    public static void callRequestMediaProjection(EvidenceService service) {
        service.requestMediaProjection();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every posted task (start, stop, cleanup) runs one at a time on this thread's looper, and
        // that queue fixes their order.
        this.handlerThread = new HandlerThread(TAG);
        this.handlerThread.setDaemon(true);
        this.handlerThread.setPriority(Thread.MAX_PRIORITY);
        this.handlerThread.start();
        this.handler = new Handler(this.handlerThread.getLooper());
        // 记录 Service 生命周期事件，用于问题排查
        RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "wishEvidence", "type", "EvidenceService.onCreate");
    }

    @Override
    public void onDestroy() {
        // 清空消息队列，避免在 Service 销毁后执行无效操作
        if (this.handler != null) {
            // Passing null removes every pending runnable and message, so start or stop tasks
            // still queued are dropped.
            this.handler.removeCallbacksAndMessages(null);
        }
        if (this.handlerThread != null) {
            // quitSafely 等待当前消息处理完成后才停止线程
            this.handlerThread.quitSafely();
            this.handlerThread = null;
        }
        // 记录 Service 生命周期事件，用于问题排查
        RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "wishEvidence", "type", "EvidenceService.onDestroy");

        super.onDestroy();
    }

    /**
     * 开始录制：在 Handler 线程中执行 {@link StartRecordingTask}。
     */
    public final void startRecording() {
        // ServiceStarter.start runs on the calling thread. Recording itself begins only when
        // StartRecordingTask runs on handlerThread.
        ServiceStarter.start(this);
        // With no handler, nothing is queued and no recording starts.
        if (this.handler != null) {
            this.handler.post(new StartRecordingTask(this));
        }
    }

    /**
     * 请求 MediaProjection，通过 resultCode + projectionIntent 获取录屏代理对象。
     * <p>失败时回调错误（Z7014）并停止 Service。
     */
    public final void requestMediaProjection() {
        try {
            // Both a null projection and any exception report Z7014 and then call stopSelf. When a
            // callback is set, onError has already called stopService as well.
            this.projectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
            this.mediaProjection = this.projectionManager.getMediaProjection(this.resultCode, this.projectionIntent);
            if (this.mediaProjection == null) {
                onError("Z7014", "MediaProjection Null");
                stopSelf();
            }
        } catch (Exception e) {
            onError("Z7014", Log.getStackTraceString(e));
            stopSelf();
        }
    }

    /**
     * 停止 Service：取消前台通知，并在 Handler 线程中提交 {@link ServiceCleanupTask} 后调用 {@link #stopSelf()}。
     */
    public final void stopService() {
        // The notification is cancelled and foreground state is dropped at once on the calling
        // thread; stopSelf is deferred to the handler.
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(ServiceStarter.NOTIFICATION_ID);
        stopForeground(true);
        // 使用 Handler 线程保证清理操作有序
        if (this.handler != null) {
            // This runnable queues ServiceCleanupTask behind itself and then calls stopSelf, so
            // the cleanup is queued after any work already pending.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (handler != null) {
                        handler.post(new ServiceCleanupTask(EvidenceService.this));
                    }
                    EvidenceService.this.stopSelf();
                }
            });
        }
    }

    /**
     * 停止录制：取消前台通知，在 Handler 线程中停止录制器并调用 {@link #stopSelf()}。
     */
    public final void stopRecording() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(ServiceStarter.NOTIFICATION_ID);
        stopForeground(true);
        // 使用 Handler 线程保证录制停止操作有序
        if (this.handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // LOCK is static, so stops from every instance serialize on it. Setting
                    // recorder to null makes a repeated stop a no-op and lets StartRecordingTask
                    // build a new recorder later.
                    synchronized (LOCK) {
                        if (recorder != null) {
                            recorder.stop();
                            recorder = null;
                        }
                    }
                    EvidenceService.this.stopSelf();
                }
            });
        }
    }

    /**
     * Forwarded to the listener, which must also be an EvidenceCallback for the cast to succeed.
     */
    @Override
    public void onStart() {
        if (this.callback != null) {
            ((EvidenceCallback) this.callback).onRecordStart();
        }
    }

    @Override
    public void onStop() {
        if (this.callback != null) {
            ((EvidenceCallback) this.callback).onRecordStop();
        }
    }

    @Override
    public void onRecordFinished(String videoPath, String audioPath,
                                 long durationMills, int maxDbLevel, long dbLevelMatchDurationMills) {
        // Skipped once onError has set stopped, so a result that arrives after an error is not
        // delivered.
        if (this.callback != null && !stopped) {
            WishResponse response = buildResponse(videoPath, audioPath, durationMills, maxDbLevel, dbLevelMatchDurationMills);
            // pendingError is used up here: buildResponse has already let it override the reason,
            // and clearing it stops it from affecting the next result.
            this.pendingError = null;

            // 计算音视频文件 MD5（校验数据完整性）
            response.voiceMD5 = MiscUtil.getFileMd5(audioPath);
            response.evidenceMD5 = MiscUtil.getFileMd5(videoPath);

            // 验证失败时删除音视频文件
            if (!"Z7000".equals(response.reason)) {
                FileUtil.deleteFile(videoPath);
                FileUtil.deleteFile(audioPath);
            }

            ((EvidenceCallback) this.callback).onResult(response);
        }
    }

    @Override
    public void onRecordInvalid(String videoPath, String audioPath,
                                long durationMills, int maxDbLevel, long dbLevelMatchDurationMills) {
        if (this.callback != null && !stopped) {
            // The reason is built using whatever pendingError was already set, then saved so that
            // the next finished recording reports it unless it is Z7000. msg is Z7010 whatever the
            // reason.
            VoiceResponse response = buildResponse(videoPath, audioPath, durationMills, maxDbLevel, dbLevelMatchDurationMills);
            response.msg = "Z7010";
            this.pendingError = response.reason;
            ((EvidenceCallback) this.callback).onResult(response);
        }
    }

    @Override
    public void onError(String reason, String msg) {
        // 记录错误事件，用于问题排查
        RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "wishEvidence", "type", "onError",
                "exception", reason + "|" + msg);
        // Without a callback the error is only logged: no response is sent, stopped stays false,
        // and the service is not stopped.
        if (this.callback != null) {
            VoiceResponse response = new VoiceResponse();
            response.code = 1001;
            response.reason = reason;
            // 快速模式下 msg 标记为 Z7010
            if (this.config != null && this.config.fastMode) {
                response.msg = "Z7010";
            }
            ((EvidenceCallback) this.callback).onResult(response);
            // 标记已停止，防止后续的 onRecordFinished/onRecordInvalid 重复回调
            this.stopped = true;
            stopService();
        }
    }

    @Override
    public void onCancel() {
        // Cancel reports Z7001 with code 1001, but it neither sets stopped nor stops the service.
        if (this.callback != null) {
            // 构造取消错误响应（Z7001）
            VoiceResponse response = new VoiceResponse();
            response.code = 1001;
            response.reason = "Z7001";
            ((EvidenceCallback) this.callback).onResult(response);
        }
    }

    /**
     * 构建验证响应，依次执行以下阈值校验，后面的结果覆盖前面的结果：
     * <ol>
     *   <li>最大时长校验：总时长超过最大时长 → Z7007；</li>
     *   <li>分贝校验：最大音频分贝不足 → Z7008；</li>
     *   <li>最小时长校验 → Z7006；</li>
     *   <li>{@link #pendingError} 覆盖：若 onRecordInvalid 中已记录非成功的原因，则使用该原因。</li>
     * </ol>
     * 全部通过时 reason 为 Z7000，code 为 1000，否则 code 为 1001。
     *
     * @param videoPath     录制视频证据本地路径
     * @param audioPath     录制音频文件本地路径
     * @param durationMills 总录制时长（毫秒）
     * @param maxDbLevel    最大音频分贝
     * @param dbLevelMatchDurationMills 分贝达标时长（毫秒）
     * @return 构建好的 {@link WishResponse}
     */
    public final WishResponse buildResponse(String videoPath,
                                            String audioPath,
                                            long durationMills,
                                            int maxDbLevel,
                                            long dbLevelMatchDurationMills) {
        // Each check may overwrite result, so the last failing one wins. With maxTimeMills 10000,
        // audioMiniDb 45, miniTimeMills 5000, durationMills 12000, maxDbLevel 40 and
        // dbLevelMatchDurationMills 8000, the checks give Z7007, then Z7008, then Z7006 because
        // 5000 > 12000 - 8000 = 4000.
        String result = "Z7000";
        // 最大时长校验：总录制时长不应超过最大时长
        if (this.config.maxTimeMills >= 0 && this.config.maxTimeMills < durationMills) {
            result = "Z7007";
        }
        // 分贝校验：录制音频的最大分贝必须达到阈值
        if (this.config.audioMiniDb > 0 && maxDbLevel < this.config.audioMiniDb) {
            result = "Z7008";
        }
        // 最小时长校验：最小时长不应超过总时长与分贝达标时长之差
        if (this.config.miniTimeMills >= 0
                && this.config.miniTimeMills > durationMills - dbLevelMatchDurationMills) {
            result = "Z7006";
        }
        // 前序错误覆盖：如果 onRecordInvalid 已经记录了错误，使用该错误而非当前计算的结果
        if (this.pendingError != null && !"Z7000".equals(this.pendingError)) {
            result = this.pendingError;
        }
        WishResponse response = new WishResponse();
        boolean success = "Z7000".equals(result);
        // code follows only the final reason: 1000 for Z7000, otherwise 1001.
        response.code = success ? 1000 : 1001;
        response.reason = result;
        response.voiceContent = audioPath;
        response.evidenceContent = videoPath;
        response.durationMills = durationMills;
        response.dbLevelMatchDurationMills = dbLevelMatchDurationMills;
        response.maxDbLevel = maxDbLevel;
        return response;
    }

    /**
     * 绑定用 Binder，{@link #stopRecording()} 将 {@link ServiceStopTask} 提交至 Handler 线程执行。
     */
    public class ServiceBinder extends Binder implements RecordBinder {

        /**
         * The stop is posted as ServiceStopTask to the handler thread rather than run on the
         * binder caller's thread; with no handler, nothing happens.
         */
        public void stopRecording() {
            if (EvidenceService.this.handler != null) {
                handler.post(new ServiceStopTask(EvidenceService.this));
            }
        }
    }
}
