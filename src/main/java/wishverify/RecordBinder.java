/*
 * Gives a bound client a single control: stopping the current recording.
 */
package wishverify;

/**
 * 绑定 EvidenceService 后得到的控制接口。
 */
public interface RecordBinder {
    void stopRecording();
}
