package unnamed;

import com.valmevex.TTSService;

/**
 * Generates the speech of one TTS request while TTSService hands it on with passWav. Android's rate
 * and pitch are 100 when normal: rate 100 is speed 1.0, pitch 100 is 0.0 and 200 the slider's 0.15.
 */
public class SynthesisThread extends Thread {
    public final TTSService service;
    public final int speakerId;
    public final String text;
    public final int speechRate;
    public final int pitch;

    public SynthesisThread(TTSService service, int speakerId, String text, int speechRate, int pitch) {
        this.service = service;
        this.speakerId = speakerId;
        this.text = text;
        this.speechRate = speechRate;
        this.pitch = pitch;
    }

    @Override
    public final void run() {
        service.engineManager.generateWav(speakerId, text, speechRate / 100f,
                (pitch - 100) / 100f * 0.15f, 1, 1, 0.1f, 0.1f, false, 24000);
    }
}
