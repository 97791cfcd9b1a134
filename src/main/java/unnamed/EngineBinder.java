package unnamed;

import android.os.Binder;

import com.valmevex.EngineManager;

/** Hands the EngineManager to whoever binds it. */
public class EngineBinder extends Binder {
    public final EngineManager service;

    public EngineBinder(EngineManager service) {
        this.service = service;
    }
}
