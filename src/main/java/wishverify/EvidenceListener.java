package wishverify;

/**
 * 录制结果监听，EvidenceService 持有的回调类型；调用方实现 {@link EvidenceCallback}。
 */
public interface EvidenceListener {
}
