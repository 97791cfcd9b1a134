package unnamed;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;

import com.valmevex.CheckVoiceData;

import java.util.ArrayList;

/** CheckVoiceData's connection to EngineManager: once bound, the voice data is reported as there. */
public class EngineServiceConnection implements ServiceConnection {
    public final CheckVoiceData activity;
    public final int id;

    public EngineServiceConnection(CheckVoiceData activity, int id) {
        this.activity = activity;
        this.id = id;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        activity.engineManager = ((EngineBinder) binder).service;
        ArrayList<String> available = new ArrayList<>();
        available.add("jpn-JPN");
        Intent data = new Intent();
        data.putStringArrayListExtra(TextToSpeech.Engine.EXTRA_AVAILABLE_VOICES, available);
        activity.setResult(TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, data);
        activity.finish();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        activity.engineManager = null;
    }
}
