/*
 * Checks that the preferences menu item opens PreferencesActivity with the up arrow shown and a
 * PreferenceFragment in R.id.settings holding USE_SECONDARY_CL, and that clicking the first row of
 * its list stores true under USE_GPU.
 */
package com.valmevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.content.Intent;
import android.preference.PreferenceFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

import unnamed.AppPreferences;

@SuppressWarnings("deprecation")
public class SettingsTest extends Host {
    @Test
    public void menuOpensSettingsWhoseSwitchTheEngineStartReads() throws Exception {
        MainActivity main = startMain();
        shadowOf(main).clickMenuItem(R.id.preferences);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PreferencesActivity.class.getName(), intent.getComponent().getClassName());
        // The activity is built from the captured intent, so it starts as the menu asked.
        PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class, intent).setup().get();
        assertTrue((settings.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        PreferenceFragment fragment =
                (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.settings);
        assertNotNull(fragment.findPreference(AppPreferences.USE_SECONDARY_CL));
        // The click selects row 0, which must be the switch saved under USE_GPU.
        fragment.getListView().performItemClick(null, 0, 0);
        // The default is false, so the check passes only if the click wrote true.
        assertTrue(new AppPreferences(app).preferences.getBoolean(AppPreferences.USE_GPU, false));
    }
}
