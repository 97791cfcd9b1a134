package unnamed;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.valmevex.MainActivity;

/** MainActivity's connection to EngineManager: once bound, the engine starts off the UI thread. */
public class EngineConnection implements ServiceConnection {
    public final MainActivity activity;
    public final int id;

    public EngineConnection(MainActivity activity, int id) {
        this.activity = activity;
        this.id = id;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        activity.engineManager = ((EngineBinder) binder).service;
        new EngineTask(activity, 4).start();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        activity.engineManager = null;
    }
}
