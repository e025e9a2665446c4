/*
 * Carries the outcome of a wish recording: the inherited VoiceResponse fields for the audio, plus
 * the path and MD5 of the screen-recording evidence file. All of these appear in toString.
 */
package com.veldavan.wish.api;

import com.veldavan.voice.api.VoiceResponse;

/**
 * DTWish 意愿确认录制结果，继承自基础 {@link VoiceResponse}，追加了屏幕录制证据文件相关字段。
 */
public class WishResponse extends VoiceResponse {

    /** 屏幕录制证据文件路径 */
    public String evidenceContent;

    /** 屏幕录制证据文件 MD5 */
    public String evidenceMD5;

    @Override
    public String toString() {
        // String fields are wrapped in single quotes and numbers are not, so a null string prints
        // as 'null'.
        return "WishResponse{"
                + "code=" + code
                + ", reason='" + reason + '\''
                + ", msg='" + msg + '\''
                + ", voiceContent='" + voiceContent + '\''
                + ", voiceMD5='" + voiceMD5 + '\''
                + ", durationMills=" + durationMills
                + ", dbLevelMatchDurationMills=" + dbLevelMatchDurationMills
                + ", extraInfo='" + extraInfo + '\''
                + ", evidenceContent='" + evidenceContent + '\''
                + ", evidenceMD5='" + evidenceMD5 + '\''
                +'}';
    }
}
