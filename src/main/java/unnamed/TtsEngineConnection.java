package unnamed;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.speech.tts.Voice;

import com.valmevex.EngineManager;
import com.valmevex.TTSService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

/** TTSService's connection to EngineManager: starts the engine, lists a voice per character. */
public class TtsEngineConnection implements ServiceConnection {
    public final TTSService service;

    public TtsEngineConnection(TTSService service) {
        this.service = service;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        EngineManager engine = ((EngineBinder) binder).service;
        service.engineManager = engine;
        service.preferences.startEngine(engine, service);
        ArrayList<Voice> voices = new ArrayList<>();
        for (String chara : engine.charaNames) {
            voices.add(new Voice("jpn-JPN-" + chara, Locale.JAPAN, Voice.QUALITY_NORMAL,
                    Voice.LATENCY_NORMAL, false, Collections.emptySet()));
        }
        service.voices = voices;
        service.engineReady.countDown();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        service.engineManager = null;
    }
}
