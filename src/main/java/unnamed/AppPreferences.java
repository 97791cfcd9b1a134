package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.valmevex.EngineManager;

/**
 * The app's settings: the default shared preferences, where SettingsFragment stores the two engine
 * switches.
 */
public class AppPreferences {
    public static final String USE_GPU = "use_gpu";
    public static final String USE_SECONDARY_CL = "use_secondary_cl";
    public final SharedPreferences preferences;
    public final SharedPreferences.Editor editor;

    public AppPreferences(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = preferences.edit();
    }

    /**
     * The engine start: the data folders under filesDir, initEngine with the two switches, then the
     * character list. Returns initEngine's error text, "" when there is none.
     */
    public final String startEngine(EngineManager engine, Context context) {
        engine.setDirectories(context.getFilesDir().getPath());
        String error = engine.initEngine(preferences.getBoolean(USE_GPU, false),
                preferences.getBoolean(USE_SECONDARY_CL, false));
        engine.refreshCharaList();
        return error;
    }
}
