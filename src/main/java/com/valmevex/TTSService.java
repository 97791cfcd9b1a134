/*
 * Serves Android text-to-speech requests for Japanese by passing them to the EngineManager
 * service, which onCreate binds through engineConnection. Voice lookup, the voice list and
 * synthesis first wait on engineReady, a latch with a count of one. A voice name is "jpn-JPN-"
 * followed by a character name, and its index in engineManager.charaNames selects the speaker ID
 * at the same index in charaIds.
 */
package com.valmevex;

import android.content.Intent;
import android.media.AudioFormat;
import android.os.Build;
import android.speech.tts.SynthesisCallback;
import android.speech.tts.SynthesisRequest;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeechService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import unnamed.AppPreferences;
import unnamed.SynthesisThread;
import unnamed.TtsEngineConnection;

@SuppressWarnings("deprecation")
public class TTSService extends TextToSpeechService
{
  public AppPreferences preferences;
  public String[] currentLanguage = {"", "", ""};
  public ArrayList voices; // List<Voice>
  public EngineManager engineManager = null;
  public final CountDownLatch engineReady = new CountDownLatch(1);

  public final TtsEngineConnection engineConnection = new TtsEngineConnection(this);

  /** EngineManager との接続が済むまで待つ */
  public final void awaitEngine() {
    // An interrupt ends the wait early and is ignored, so callers continue even if the latch was
    // never released.
    if (this.engineReady.getCount() != 0) try{ this.engineReady.await(); }catch(InterruptedException ignored){}
  }

  @Override
  public final void onCreate() {
    super.onCreate();
    this.preferences = new AppPreferences(this);
    // EngineManagerとの接続開始
    bindService(new Intent(this, EngineManager.class), this.engineConnection, BIND_AUTO_CREATE);
  }

  @Override
  public final void onDestroy() {
    super.onDestroy();
    // EngineManagerとの接続解除
    if (this.engineManager != null) this.unbindService(this.engineConnection);
  }

  @Override
  public final Set onGetFeaturesForLanguage(String lang, String country, String variant) {
    return Collections.emptySet();
  }

  @Override
  public final int onIsLanguageAvailable(String lang, String country, String variant) {
    // Only "jpn" is supported. A "JPN" country returns LANG_COUNTRY_AVAILABLE, and any other
    // country returns LANG_AVAILABLE.
    return "jpn".equals(lang)
       ?("JPN".equals(country)
       ? TextToSpeech.LANG_COUNTRY_AVAILABLE
       : TextToSpeech.LANG_AVAILABLE
       )
       :TextToSpeech.LANG_NOT_SUPPORTED;
  }

  @Override
  public final int onIsValidVoiceName(String name) {
    // The first eight characters are cut off without being checked. So "jpn-JPN-X", or any other
    // eight characters followed by "X", looks up "X", and a name shorter than eight characters
    // looks up "".
    this.awaitEngine();
    // 先頭の "jpn-JPN-" を除いた部分がキャラクター名
    return Arrays.asList(this.engineManager.charaNames).indexOf(name.substring(Math.min(8, name.length()))) != -1? TextToSpeech.SUCCESS: TextToSpeech.ERROR;
  }

  @Override
  public final int onLoadVoice(String name) {
    return this.onIsValidVoiceName(name);
  }

  @Override
  public final String onGetDefaultVoiceNameFor(String lang, String country, String variant) {
    // An empty variant selects the first character name; any other variant is used as the
    // character name without validation.
    if (variant.isEmpty()) {
      this.awaitEngine();
      variant = this.engineManager.charaNames[0];
    }
    return "jpn-JPN-" + variant;
  }

  @Override
  public final String[] onGetLanguage() {
    return this.currentLanguage;
  }

  @Override
  public final synchronized int onLoadLanguage(String lang, String country, String variant) {
    int r = this.onIsLanguageAvailable(lang, country, variant);
    // The variant is never stored; only the language and country are kept, with an empty third
    // element.
    if (r != TextToSpeech.LANG_NOT_SUPPORTED)
      this.currentLanguage = new String[]{lang, country, ""};

    return r;
  }

  @Override
  public final List onGetVoices() {
    this.awaitEngine();
    return this.voices;
  }

  /** @noinspection NullableProblems*/
  @Override
  public final synchronized void onSynthesizeText(SynthesisRequest request, SynthesisCallback callback) {
    int loadLanguageResult = this.onLoadLanguage(request.getLanguage(),
       request.getCountry(),
       request.getVariant());

    if (loadLanguageResult == TextToSpeech.LANG_NOT_SUPPORTED) {
      callback.error();
      return;
    }

    // The output format is fixed at 24000 Hz, 16-bit PCM, mono, and is declared before waiting for
    // the engine.
    callback.start(24000, AudioFormat.ENCODING_PCM_16BIT, 1);
    this.awaitEngine();

    int pitch = request.getPitch();
    int speechRate = request.getSpeechRate();

    // Voice names are only available from Lollipop on, so older devices always use the first
    // speaker. An unknown voice name, which gives index -1, also falls back to the first speaker.
    int idx =
       Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? 0 :
          Arrays.asList(this.engineManager.charaNames).indexOf(
             request.getVoiceName().substring(Math.min(8, request.getVoiceName().length())));
    if (idx == -1) idx = 0;

    String query = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP
       ? request.getText()
       : request.getCharSequenceText().toString();
    int speakerId = this.engineManager.charaIds[idx];

    this.engineManager.generateWav(
       0, null,
       0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F,
       false, -3
    );

    // The synthesis runs on its own thread, while passWav is called here on the request thread
    // with the callback and its maximum buffer size.
    new SynthesisThread(this, speakerId, query, speechRate, pitch).start();
    // 生成された音声を callback に渡す
    this.engineManager.passWav(
       true, callback.getMaxBufferSize(), callback
    );
  }

  @Override
  public final void onStop() {
    // EngineManager と接続中なら合成中の音声を止める。接続は onDestroy で切断する
    if (this.engineManager != null) this.engineManager.stopPlay();
  }
}
