// Stand-in for the microphone, which Robolectric lacks: an AudioRecord source that plays the given
// PCM bytes once and then reads nothing. Install it with ShadowAudioRecord.setSource.
package stubs;

import org.robolectric.shadows.ShadowAudioRecord;

public class Microphone implements ShadowAudioRecord.AudioRecordSource {
    private final byte[] pcm;
    private int position;

    public Microphone(byte[] pcm) {
        this.pcm = pcm;
    }

    public synchronized boolean drained() {
        return position == pcm.length;
    }

    @Override
    public synchronized int readInByteArray(byte[] audioData, int offset, int sizeInBytes, boolean isBlocking) {
        int length = Math.min(sizeInBytes, pcm.length - position);
        if (length == 0) {
            try {
                // nothing more to hear: wait as a blocking read would, then read nothing
                wait(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return 0;
        }
        System.arraycopy(pcm, position, audioData, offset, length);
        position += length;
        return length;
    }
}
