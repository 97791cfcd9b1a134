/*
 * Drives TTSService through the calls the platform makes on a text-to-speech engine, and tests the
 * CheckVoiceData activity. startTts installs the data and creates the service. synthesize fills a
 * SynthesisRequest and hands it to onSynthesizeText with a Recorder. The tests then read what the
 * Recorder logged and counted right after that call, so synthesis must be finished by the time
 * onSynthesizeText returns.
 */
package com.valmevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioFormat;
import android.os.Bundle;
import android.speech.tts.SynthesisCallback;
import android.speech.tts.SynthesisRequest;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TtsTest extends Host {
    /** Records what the service hands a system TTS callback. */
    static class Recorder implements SynthesisCallback {
        final List<String> calls = new ArrayList<>();
        int bytes;
        int largest;

        public int getMaxBufferSize() {
            // The service must split its audio into pieces no longer than this;
            // synthesisHandsPcmInChunks checks that largest stays within 1000.
            return 1000;
        }

        public int start(int rate, int format, int channels) {
            calls.add("start " + rate + " " + format + " " + channels);
            return TextToSpeech.SUCCESS;
        }

        public int audioAvailable(byte[] buffer, int offset, int length) {
            bytes += length;
            largest = Math.max(largest, length);
            return TextToSpeech.SUCCESS;
        }

        public int done() {
            return TextToSpeech.SUCCESS;
        }

        public void error() {
            calls.add("error");
        }

        public void error(int code) {
            calls.add("error");
        }

        public boolean hasStarted() {
            // An error call counts as started as well, because any logged call makes the list
            // non-empty.
            return !calls.isEmpty();
        }

        public boolean hasFinished() {
            // Always false, whatever was logged.
            return false;
        }
    }

    private TTSService startTts() throws Exception {
        installData();
        TTSService tts = Robolectric.buildService(TTSService.class).create().get();
        // Idling the main looper lets the engine connect. requestBeforeEngineConnectsWaitsForIt
        // shows that the connection waits for this.
        ShadowLooper.idleMainLooper();
        return tts;
    }

    private static Recorder synthesize(TTSService tts, String text, String language, String voice, Recorder recorder) {
        SynthesisRequest request = new SynthesisRequest(text, new Bundle());
        // SynthesisRequest has no public setters for these fields, so reflection fills them.
        // Language and country are three-letter ISO codes.
        ReflectionHelpers.setField(request, "mLanguage", language);
        ReflectionHelpers.setField(request, "mCountry", "JPN");
        ReflectionHelpers.setField(request, "mVariant", "");
        ReflectionHelpers.setField(request, "mVoiceName", voice);
        // 100 is the platform's normal rate and pitch, which is speed 1.0.
        ReflectionHelpers.setField(request, "mSpeechRate", 100);
        ReflectionHelpers.setField(request, "mPitch", 100);
        tts.onSynthesizeText(request, recorder);
        return recorder;
    }

    @Test
    public void languageChecks() throws Exception {
        TTSService tts = startTts();
        // A language with its country gives LANG_COUNTRY_AVAILABLE, jpn without a country gives
        // LANG_AVAILABLE, and any other language is not supported.
        assertEquals(TextToSpeech.LANG_COUNTRY_AVAILABLE, tts.onIsLanguageAvailable("jpn", "JPN", ""));
        assertEquals(TextToSpeech.LANG_AVAILABLE, tts.onIsLanguageAvailable("jpn", "", ""));
        assertEquals(TextToSpeech.LANG_NOT_SUPPORTED, tts.onIsLanguageAvailable("eng", "USA", ""));
    }

    @Test
    public void voicesNameTheCharacters() throws Exception {
        TTSService tts = startTts();
        List<?> voices = tts.onGetVoices();
        // Three voices, with Sora at index 2. The default for jpn-JPN is Aoi.
        assertEquals(3, voices.size());
        assertEquals("jpn-JPN-Sora", ((Voice) voices.get(2)).getName());
        assertEquals("jpn", ((Voice) voices.get(2)).getLocale().getISO3Language());
        assertEquals("jpn-JPN-Aoi", tts.onGetDefaultVoiceNameFor("jpn", "JPN", ""));
    }

    @Test
    public void synthesisHandsPcmInChunks() throws Exception {
        TTSService tts = startTts();
        Recorder two = synthesize(tts, "あい", "jpn", "jpn-JPN-Haru", new Recorder());
        // Exactly one start is logged, at 24 000 Hz, 16-bit and mono, and no error.
        assertEquals("[start 24000 " + AudioFormat.ENCODING_PCM_16BIT + " 1]", two.calls.toString());
        // Rate 100 is speed 1.0: 0.1 s a character, 0.1 s of silence before and after, 16-bit.
        assertEquals((2400 * 2 + 2400 * 2) * 2, two.bytes);
        // For "あい" at 24 000 Hz this is 4800 samples of speech plus 4800 of silence, 9600 samples
        // or 19 200 bytes. With chunks of at most 1000 bytes, that takes at least 20
        // audioAvailable calls.
        assertTrue(two.largest <= 1000);
        // More characters must give more audio.
        assertTrue(synthesize(tts, "あいうえお", "jpn", "jpn-JPN-Haru", new Recorder()).bytes > two.bytes);
    }

    @Test
    public void unsupportedLanguageGetsError() throws Exception {
        TTSService tts = startTts();
        // An unsupported language gets only error, with no start first.
        assertEquals("[error]", synthesize(tts, "hello", "eng", "jpn-JPN-Haru", new Recorder()).calls.toString());
    }

    @Test
    public void shortVoiceNameSpeaksWithFirstCharacter() throws Exception {
        TTSService tts = startTts();
        // An empty voice name is reported as invalid, yet a request with it still speaks. It gives
        // the same byte count as Aoi.
        assertEquals(TextToSpeech.ERROR, tts.onIsValidVoiceName(""));
        assertEquals(synthesize(tts, "あ", "jpn", "jpn-JPN-Aoi", new Recorder()).bytes,
                synthesize(tts, "あ", "jpn", "", new Recorder()).bytes);
    }

    @Test
    public void requestBeforeEngineConnectsWaitsForIt() throws Exception {
        installData();
        // The service is built without create and onCreate is called directly, so the main looper
        // is never idled and the engine has not connected yet.
        TTSService tts = Robolectric.buildService(TTSService.class).get();
        tts.onCreate();
        Recorder recorder = new Recorder();
        // The request runs on its own thread because it blocks until the engine connects, and the
        // engine connects only when the main looper runs.
        Thread synthesis = new Thread(() -> synthesize(tts, "あ", "jpn", "jpn-JPN-Haru", recorder));
        synthesis.start();
        // The engine connects only when the main looper runs, which join leaves idle.
        synthesis.join(1000);
        await(() -> !synthesis.isAlive());
        // Bytes above zero show the waiting request was served once the engine connected, instead
        // of failing.
        assertTrue(recorder.bytes > 0);
    }

    @Test
    public void stopEndsSpeechAndEngineIsUnboundOnceAtDestroy() throws Exception {
        TTSService tts = startTts();
        // onStop runs inside the first audio chunk, before that chunk is counted.
        Recorder stopped = synthesize(tts, "あいうえお", "jpn", "jpn-JPN-Haru", new Recorder() {
            @Override
            public int audioAvailable(byte[] buffer, int offset, int length) {
                tts.onStop();
                return super.audioAvailable(buffer, offset, length);
            }
        });
        // Total equal to largest means only the chunk in hand when onStop ran arrived, and no
        // chunk followed it.
        assertEquals(stopped.largest, stopped.bytes);
        // A stop must not spoil the next request.
        assertTrue(synthesize(tts, "あ", "jpn", "jpn-JPN-Haru", new Recorder()).bytes > 0);
        tts.onDestroy();
        // onDestroy must unbind engineConnection exactly once.
        assertEquals(1, Collections.frequency(shadowOf(app).getUnboundServiceConnections(), tts.engineConnection));
    }

    @Test
    public void voiceCheckPassesWithData() throws Exception {
        installData();
        Activity check = Robolectric.buildActivity(CheckVoiceData.class).setup().get();
        // The check result is looked at only after posted work on the main looper has run.
        ShadowLooper.idleMainLooper();
        assertEquals(TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, shadowOf(check).getResultCode());
        // The only voice reported is jpn-JPN.
        assertEquals("[jpn-JPN]", shadowOf(check).getResultIntent()
                .getStringArrayListExtra(TextToSpeech.Engine.EXTRA_AVAILABLE_VOICES).toString());
    }

    @Test
    public void voiceCheckWithoutDataSendsUserToMainActivity() {
        // With no data installed, the check sends the user to MainActivity and ends with
        // RESULT_CANCELED.
        Activity check = Robolectric.buildActivity(CheckVoiceData.class).setup().get();
        Intent next = shadowOf(check).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(check).getResultCode());
    }
}
