/*
 * Holds the video and audio recording settings shared by the recorder parts. The codec and PCM
 * encoding start from defaults, and the setters map raw inputs onto them.
 */
package wishverify;

import android.media.AudioFormat;
import android.media.MediaFormat;

/**
 * 录制参数，由 EvidenceService 从 Intent extras 填充。
 */
public class RecordConfig {
    /** 视频编码 MIME 类型 */
    public String videoCodec = MediaFormat.MIMETYPE_VIDEO_AVC;
    public int frameRate;
    public int bitrate;
    public int width;
    public int height;
    public int iFrameInterval;
    public String videoPath;
    /**
     * A value of 2 selects stereo capture and any other value selects mono, while the same number
     * also divides the sample count when duration is computed.
     */
    public int audioChannelCount;
    /** AudioFormat 的 PCM 编码 */
    public int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
    public int audioSampleRate;
    /** 说话的分贝阈值 */
    public int audioMiniDb;
    /**
     * Receives raw PCM with no header.
     */
    public String audioPath;
    /** 小于 0 表示不限制 */
    public long miniTimeMills;
    /** 小于 0 表示不限制 */
    public long maxTimeMills;
    /** 快速模式：超过最大时长时立即回调 onRecordInvalid */
    public boolean fastMode;

    /** mime 为 null 时使用 video/avc */
    public void setVideoCodec(String mime) {
        this.videoCodec = mime == null ? MediaFormat.MIMETYPE_VIDEO_AVC : mime;
    }

    /** PCM 采样位数：8 位，其余按 16 位 */
    public void setAudioBitRate(int bits) {
        this.audioEncoding = bits == 8 ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT;
    }
}
