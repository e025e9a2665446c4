/*
 * Calls EvidenceService.callStopRecording with the service this task was built with.
 */
package wishverify;

import com.veldavan.wish.evidence.EvidenceService;

/**
 * 在 Handler 线程中停止录制。
 */
public class ServiceStopTask implements Runnable {
    private final EvidenceService service;

    public ServiceStopTask(EvidenceService service) {
        this.service = service;
    }

    @Override
    public void run() {
        EvidenceService.callStopRecording(service);
    }
}
