/*
 * Checks what EvidenceService reports through its callback for scripted microphone input, under
 * Robolectric. All three callbacks feed one queue in arrival order, and next() takes them one at a
 * time, waiting up to 20 seconds each. grant() builds the Intent and records the video and audio
 * files it names, start() follows the calling app's order, and record() also waits until the
 * microphone has played everything. The tests then stop through the binder, ACTION_STOP or
 * neither, and check the response, the remaining files and the service's fields.
 */
package com.veldavan.wish.evidence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.veldavan.face.utils.MiscUtil;
import com.veldavan.voice.api.VoiceResponse;
import com.veldavan.wish.api.WishResponse;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubs.Microphone;
import stubs.ScreenCaptureGrant;
import wishverify.EvidenceCallback;
import wishverify.RecordBinder;

@RunWith(RobolectricTestRunner.class)
public class EvidenceServiceTest {
    /**
     * Each test gets a fresh folder, so files left by one test cannot satisfy another test's
     * existence checks.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
    /**
     * Starts and stops become strings and results go in as they are, so a test can tell the order
     * of callbacks and the type of response.
     */
    private final EvidenceCallback callback = new EvidenceCallback() {
        public void onRecordStart() { events.add("start"); }
        public void onRecordStop() { events.add("stop"); }
        public void onResult(VoiceResponse response) { events.add(response); }
    };
    private Microphone microphone;
    private EvidenceService service;
    private RecordBinder binder;
    /**
     * grant() sets video and audio, and the tests use them to check which files remain.
     */
    private File video;
    private File audio;

    @After
    public void tearDown() {
        // The source is cleared before the service is destroyed, and service is null when
        // recorded() has already destroyed it.
        ShadowAudioRecord.clearSource();
        if (service != null) {
            service.onDestroy();
        }
    }

    /** 16 kHz mono 16-bit PCM: silence, then a 440 Hz tone of amplitude 8000 (75 dB). */
    static byte[] sound(int silenceMillis, int toneMillis) {
        // At 16 kHz a millisecond is 16 samples and each sample is two bytes, so sound(1000, 2000)
        // gives 16000 silent samples and 96000 bytes in all.
        int silence = silenceMillis * 16;
        byte[] pcm = new byte[(silence + toneMillis * 16) * 2];
        // The array starts zeroed, so only the tone is written, and i counts from the start of the
        // buffer, so the sine's phase carries on from where the silence ends.
        for (int i = silence; i < pcm.length / 2; i++) {
            short sample = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 16000.0));
            // The low byte is written first and then the high byte, which makes the samples
            // little-endian.
            pcm[2 * i] = (byte) sample;
            pcm[2 * i + 1] = (byte) (sample >> 8);
        }
        return pcm;
    }

    /** The grant Intent with the recording extras, as the calling app makes it. */
    private Intent grant(int miniTimeSeconds, int maxTimeSeconds, boolean fastMode) {
        video = new File(folder.getRoot(), "evidence.mp4");
        audio = new File(folder.getRoot(), "voice.pcm");
        // Times go in as seconds, and no audio-format extras are set, so the service's defaults
        // apply.
        return ScreenCaptureGrant.intent()
                .putExtra("INTENT_RESULT_CODE", ScreenCaptureGrant.RESULT_CODE)
                .putExtra("INTENT_VIDEO_PATH", video.getPath())
                .putExtra("INTENT_AUDIO_PATH", audio.getPath())
                .putExtra("INTENT_MINI_TIME", miniTimeSeconds)
                .putExtra("INTENT_MAX_TIME", maxTimeSeconds)
                .putExtra("INTENT_FAST_MODE", fastMode);
    }

    /** Binds, hands in the callback and starts, as the calling app does. */
    private void start(Intent grant) {
        service = Robolectric.setupService(EvidenceService.class);
        binder = (RecordBinder) service.onBind(grant);
        EvidenceService.callApplyIntentParams(service, grant, callback);
        service.onStartCommand(new Intent("ACTION_START"), 0, 1);
    }

    /** Starts, and waits until the microphone has played the sound. */
    private void record(byte[] pcm, Intent grant) throws Exception {
        // The source must be set before start(), because the service opens its AudioRecord as it
        // starts.
        microphone = new Microphone(pcm);
        ShadowAudioRecord.setSource(microphone);
        start(grant);
        assertEquals("start", next());
        // The test waits at most 400 × 25 ms = 10 seconds for the sound to drain.
        for (int i = 0; i < 400 && !microphone.drained(); i++) {
            Thread.sleep(25);
        }
        Thread.sleep(100);
    }

    private Object next() throws InterruptedException {
        Object event = events.poll(20, TimeUnit.SECONDS);
        assertNotNull(event);
        return event;
    }

    private void waitForHandler() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The handler runs posted tasks in order, so once this one runs, everything the service
        // posted there before it has run.
        service.handler.post(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    /**
     * This expects exactly "stop" followed by a WishResponse, and the cast fails if only a
     * VoiceResponse arrives.
     */
    private WishResponse stopAndResult() throws Exception {
        binder.stopRecording();
        assertEquals("stop", next());
        return (WishResponse) next();
    }

    @Test
    public void recordingStopsWithTheFiguresOfTheSound() throws Exception {
        // The sound runs 1000 + 2000 = 3000 ms, which lies between the one-second minimum and the
        // ten-second maximum.
        byte[] pcm = sound(1000, 2000);
        record(pcm, grant(1, 10, false));
        assertEquals(8191, shadowOf(service).getLastForegroundNotificationId());

        WishResponse response = stopAndResult();
        assertEquals(1000, response.code);
        assertEquals("Z7000", response.reason);
        assertEquals(3000, response.durationMills);
        assertEquals(75, response.maxDbLevel);
        assertTrue(response.dbLevelMatchDurationMills > 900 && response.dbLevelMatchDurationMills <= 1000);
        // The MD5 matches the audio file, which shows that a successful recording keeps its file.
        assertEquals(MiscUtil.getFileMd5(audio.getPath()), response.voiceMD5);
        assertTrue(video.exists());
    }

    @Test
    public void initAppliesTheGrantExtrasAndResetsTheCallback() {
        service = Robolectric.setupService(EvidenceService.class);
        service.callback = callback;
        Intent grant = grant(2, 5, true).setAction("ACTION_INIT");
        // ACTION_INIT takes the grant and the config from the Intent's extras and clears any
        // earlier callback.
        service.onStartCommand(grant, 0, 1);

        assertNull(service.callback);
        assertEquals(grant, service.projectionIntent);
        assertEquals(ScreenCaptureGrant.RESULT_CODE, service.resultCode);
        // a sticky restart's null intent changes nothing
        service.onStartCommand(null, 0, 2);
        assertEquals(grant, service.projectionIntent);
        assertEquals(audio.getPath(), service.config.audioPath);
        // Seconds become milliseconds here, so 2 becomes 2000 and 5 becomes 5000.
        assertEquals(2000, service.config.miniTimeMills);
        assertEquals(5000, service.config.maxTimeMills);
        assertTrue(service.config.fastMode);
        assertEquals("video/avc", service.config.videoCodec);
        assertEquals(android.media.AudioFormat.ENCODING_PCM_16BIT, service.config.audioEncoding);
    }

    private WishResponse recorded(byte[] pcm, Intent grant) throws Exception {
        record(pcm, grant);
        WishResponse response = stopAndResult();
        // The service is destroyed and nulled so that the next recorded() call starts a fresh one
        // and tearDown skips it.
        service.onDestroy();
        service = null;
        return response;
    }

    @Test
    public void failedRecordingsAreJudgedAndTheirFilesRemoved() throws Exception {
        // Two seconds of silence with no minimum time still produce a result, with a top level of
        // 0.
        WishResponse quiet = recorded(sound(2000, 0), grant(-1, 10, false));
        assertEquals("Z7008", quiet.reason);
        assertEquals(0, quiet.maxDbLevel);
        assertEquals(2000, quiet.dbLevelMatchDurationMills);

        // two seconds in all, but the speaker began only after one
        WishResponse late = recorded(sound(1000, 1000), grant(2, 10, false));
        assertEquals("Z7006", late.reason);

        // Three seconds against a two-second maximum give code 1001 and still report an MD5, but
        // both files are removed.
        WishResponse tooLong = recorded(sound(0, 3000), grant(1, 2, false));
        assertEquals("Z7007", tooLong.reason);
        assertEquals(1001, tooLong.code);
        assertNotNull(tooLong.voiceMD5);
        assertFalse(audio.exists());
        assertFalse(video.exists());
        // An empty queue shows that each run gave only its stop and its result.
        assertTrue(events.isEmpty());
    }

    @Test
    public void fastModeReportsAnOverlongRecordingAtOnce() throws Exception {
        record(sound(0, 3000), grant(1, 2, true));
        // With fast mode on, this response arrives before any stop, partway through the tone, once
        // the two-second limit has passed.
        VoiceResponse invalid = (VoiceResponse) next();
        assertEquals("Z7010", invalid.msg);
        assertEquals("Z7007", invalid.reason);
        assertTrue(invalid.durationMills > 2000 && invalid.durationMills < 3000);

        WishResponse response = stopAndResult();
        assertEquals("Z7007", response.reason);
        // The final result still covers the whole 3000 ms, and the overlong audio is removed.
        assertEquals(3000, response.durationMills);
        assertFalse(audio.exists());
    }

    @Test
    public void actionStopCancelsTheRecording() throws Exception {
        record(sound(0, 1000), grant(-1, -1, false));
        service.onStartCommand(new Intent("ACTION_STOP"), 0, 2);

        // ACTION_STOP brings a result without a "stop" event before it, so next() gets the
        // VoiceResponse directly.
        VoiceResponse response = (VoiceResponse) next();
        assertEquals(1001, response.code);
        assertEquals("Z7001", response.reason);
        assertFalse(audio.exists());
        assertFalse(video.exists());
        waitForHandler();
        assertNull(service.mediaProjection);
    }

    @Test
    public void withoutAGrantItAnswersZ7014() throws Exception {
        // Result code 0 means no grant, and start() does not wait for "start", so the refusal is
        // the first event.
        start(grant(-1, -1, false).putExtra("INTENT_RESULT_CODE", 0));

        VoiceResponse response = (VoiceResponse) next();
        assertEquals(1001, response.code);
        assertEquals("Z7014", response.reason);
        waitForHandler();
        // The handler must drain before the service's stopped and recorder fields are checked.
        assertTrue(service.stopped);
        assertNull(service.recorder);
    }

    @Test
    public void aRecordingThatCannotBeSetUpIsReported() throws Exception {
        // An audio path inside a folder that does not exist also yields Z7014, and no recorder is
        // left behind.
        start(grant(-1, -1, false).putExtra("INTENT_AUDIO_PATH", new File(folder.getRoot(), "none/voice.pcm").getPath()));

        VoiceResponse response = (VoiceResponse) next();
        assertEquals(1001, response.code);
        assertEquals("Z7014", response.reason);
        waitForHandler();
        assertNull(service.recorder);
    }
}
