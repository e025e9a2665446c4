/*
 * Plays a sound file through the scripted microphone into a real EvidenceService run and prints
 * each callback as it arrives. The sound is read first, with any WAV header giving the rate,
 * channels and bit depth, and then the grant Intent is built from system properties. After
 * binding, handing in the callback and starting, the test waits for onRecordStart, lets the
 * microphone drain and stops. Every printed line also goes into one queue, which is how the main
 * thread waits on callbacks that arrive on the service's own threads.
 */
package com.veldavan.wish.evidence;

import android.content.Intent;

import com.veldavan.voice.api.VoiceResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubs.Microphone;
import stubs.ScreenCaptureGrant;
import wishverify.EvidenceCallback;
import wishverify.RecordBinder;

/**
 * The calling app's part, under Robolectric, and nothing more: it gets the screen-capture grant,
 * puts the recording extras on it, binds, hands in its callback, starts, and stops once the
 * microphone has played the sound.
 * -Dsound=file       16-bit PCM (16 kHz mono) or a WAV file: what the microphone hears
 * -DminiTime=s -DmaxTime=s -DminiDb=dB -DfastMode=true   the thresholds (defaults as the service's)
 * -Dgrant=false      the user declines screen capture
 * -Dstop=action      stops with ACTION_STOP instead of the bound RecordBinder
 * -Dout=folder       where the video and audio are recorded (default: a new temporary folder)
 */
@RunWith(RobolectricTestRunner.class)
public class EvidenceAppExample {
    private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();

    @Test
    public void run() throws Exception {
        // Running without -Dsound fails here, because a File cannot be made from a null path.
        byte[] sound = Files.readAllBytes(new File(System.getProperty("sound")).toPath());
        // These are the raw-PCM defaults, and a WAV header replaces them.
        int rate = 16000;
        int channels = 1;
        int bits = 16;
        if (new String(sound, 0, 4, "US-ASCII").equals("RIFF")) {
            ByteBuffer header = ByteBuffer.wrap(sound).order(ByteOrder.LITTLE_ENDIAN);
            // These offsets fit the usual layout, where the fmt chunk comes right after the
            // 12-byte RIFF header, and WAV fields are little-endian.
            channels = header.getShort(22);
            rate = header.getInt(24);
            bits = header.getShort(34);
            // Chunks begin after "RIFF", the size and "WAVE", and each one is a 4-byte id, a
            // 4-byte size and its body, so a 16-byte fmt chunk puts "data" at 12 + 8 + 16 = 36;
            // without a data chunk the walk runs off the end and throws.
            int data = 12;
            while (!new String(sound, data, 4, "US-ASCII").equals("data")) {
                data += 8 + header.getInt(data + 4);
            }
            // Only the sample bytes after the data chunk's 8-byte head are kept, because the
            // microphone plays raw PCM.
            sound = Arrays.copyOfRange(sound, data + 8, data + 8 + header.getInt(data + 4));
        }
        Microphone microphone = new Microphone(sound);
        ShadowAudioRecord.setSource(microphone);

        String out = System.getProperty("out");
        File folder = out != null ? new File(out) : Files.createTempDirectory("evidence").toFile();
        folder.mkdirs();
        // Only the exact value "false" declines the grant, so leaving the property out grants it.
        boolean granted = !"false".equals(System.getProperty("grant"));
        // A declined grant is an empty Intent with result code 0, and the bit-rate extra carries
        // the bit depth read above.
        Intent grant = (granted ? ScreenCaptureGrant.intent() : new Intent())
                .putExtra("INTENT_RESULT_CODE", granted ? ScreenCaptureGrant.RESULT_CODE : 0)
                .putExtra("INTENT_VIDEO_PATH", new File(folder, "evidence.mp4").getPath())
                .putExtra("INTENT_AUDIO_PATH", new File(folder, "voice.pcm").getPath())
                .putExtra("INTENT_AUDIO_SAMPLE_RATE", rate)
                .putExtra("INTENT_AUDIO_CHANNEL_COUNT", channels)
                .putExtra("INTENT_AUDIO_BIT_RATE", bits)
                .putExtra("INTENT_MINI_TIME", Integer.getInteger("miniTime", -1))
                .putExtra("INTENT_MAX_TIME", Integer.getInteger("maxTime", -1))
                .putExtra("INTENT_AUDIO_MINI_DB", Integer.getInteger("miniDb", 45))
                .putExtra("INTENT_FAST_MODE", Boolean.getBoolean("fastMode"));

        EvidenceService service = Robolectric.setupService(EvidenceService.class);
        RecordBinder binder = (RecordBinder) service.onBind(grant);
        EvidenceService.callApplyIntentParams(service, grant, new EvidenceCallback() {
            public void onRecordStart() { print("onRecordStart"); }
            public void onRecordStop() { print("onRecordStop"); }
            public void onResult(VoiceResponse response) {
                print("onResult: code=" + response.code + ", reason=" + response.reason + ", msg=" + response.msg
                        + ", maxDbLevel=" + response.maxDbLevel + ", " + response);
            }
        });
        service.onStartCommand(new Intent("ACTION_START"), 0, 1);
        // If the first event within 10 seconds is not onRecordStart, for example an onResult
        // refusal, the run ends without stopping.
        if (!"onRecordStart".equals(events.poll(10, TimeUnit.SECONDS))) {
            service.onDestroy();
            return;
        }
        while (!microphone.drained()) {
            Thread.sleep(25);
        }
        // After the last bytes have left the microphone, the test pauses briefly before it stops.
        Thread.sleep(200);
        if ("action".equals(System.getProperty("stop"))) {
            print("sending ACTION_STOP");
            service.onStartCommand(new Intent("ACTION_STOP"), 0, 2);
        } else {
            print("RecordBinder.stopRecording()");
            binder.stopRecording();
        }
        // Polling ends after 3 seconds without an event, so it prints until the callbacks have all
        // come.
        while (events.poll(3, TimeUnit.SECONDS) != null) {
            // prints until the service has nothing more to say
        }
        print("files in " + folder + ": " + Arrays.toString(folder.list()));
        service.onDestroy();
        // The source is cleared so that no later test in the same JVM hears this sound.
        ShadowAudioRecord.clearSource();
    }

    private void print(String line) {
        System.out.println(line);
        events.add(line);
    }
}
