/*
 * Under EvidenceService.LOCK, cancels a recorder that is still recording and drops it, then stops
 * and drops the media projection.
 */
package wishverify;

import com.veldavan.wish.evidence.EvidenceService;

/**
 * 在 Handler 线程中清理：取消仍在录制的录制器，停止 MediaProjection。
 */
public class ServiceCleanupTask implements Runnable {
    private final EvidenceService service;

    public ServiceCleanupTask(EvidenceService service) {
        this.service = service;
    }

    @Override
    public void run() {
        synchronized (EvidenceService.LOCK) {
            // A recorder that has already stopped is not cancelled again, so its parts are not
            // stopped twice and its files are kept.
            if (service.recorder != null && service.recorder.isRecording()) {
                service.recorder.cancel();
            }
            service.recorder = null;
            if (service.mediaProjection != null) {
                service.mediaProjection.stop();
                service.mediaProjection = null;
            }
        }
    }
}
