/*
 * Serves as the base for a recorder built from parts. Each part registers itself, and subclasses
 * drive every part through prepare, start and stop while reporting events to the listener.
 */
package wishverify;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 录制控制：管理注册到它的各个录制部分，并把录制事件交给 {@link #recordEventListener}。
 */
public abstract class RecordController {

    /** 录制事件监听，由 EvidenceService 实现 */
    public RecordEventListener recordEventListener;

    /**
     * Package-private so that parts can read the same settings.
     */
    final RecordConfig config;
    /**
     * List order is registration order, which fixes the order in which parts are prepared, started
     * and stopped.
     */
    final List<Part> parts = new ArrayList<>();

    RecordController(RecordConfig config) {
        this.config = config;
    }

    void register(Part part) {
        parts.add(part);
    }

    /** 一个录制部分（屏幕或音频） */
    interface Part {
        void prepare() throws IOException;

        void start();

        void stop();
    }

    public interface RecordEventListener {
        void onStart();

        void onStop();

        void onRecordFinished(String videoPath, String audioPath,
                              long durationMills, int maxDbLevel, long dbLevelMatchDurationMills);

        void onRecordInvalid(String videoPath, String audioPath,
                             long durationMills, int maxDbLevel, long dbLevelMatchDurationMills);

        void onError(String reason, String msg);

        void onCancel();
    }
}
