package com.veldavan.voice.api;

/**
 * 语音录制结果。
 */
public class VoiceResponse {
    /** 1000 成功，1001 失败 */
    public int code;
    /** 结果原因码，如 Z7000 */
    public String reason;
    /** 附加标记，如快速模式下的 Z7010 */
    public String msg;
    /** 音频文件本地路径 */
    public String voiceContent;
    /** 音频文件 MD5 */
    public String voiceMD5;
    /** 录制时长（毫秒） */
    public long durationMills;
    /** 开始说话前的时长（毫秒） */
    public long dbLevelMatchDurationMills;
    /** 最大音频分贝 */
    public int maxDbLevel;
    /** 附加信息 */
    public String extraInfo;
}
