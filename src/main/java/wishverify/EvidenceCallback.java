/*
 * Adds start, stop and VoiceResponse result notifications to EvidenceListener.
 */
package wishverify;

import com.veldavan.voice.api.VoiceResponse;

/**
 * 调用方实现的录制回调。
 */
public interface EvidenceCallback extends EvidenceListener {
    void onRecordStart();

    void onRecordStop();

    void onResult(VoiceResponse response);
}
