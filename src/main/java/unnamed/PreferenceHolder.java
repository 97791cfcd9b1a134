package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import com.valmevex.InstallActivity;

/** The "installedInfo" preferences: the terms agreed, the installed dictionary and model versions. */
public class PreferenceHolder {
    public final SharedPreferences preferences;

    public PreferenceHolder(InstallActivity activity) {
        preferences = activity.getSharedPreferences("installedInfo", Context.MODE_PRIVATE);
    }
}
