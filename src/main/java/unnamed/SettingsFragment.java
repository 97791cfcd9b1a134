package unnamed;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.valmevex.R;

/** The settings screen: the two engine switches, stored in the default shared preferences. */
@SuppressWarnings("deprecation")
public class SettingsFragment extends PreferenceFragment {
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
