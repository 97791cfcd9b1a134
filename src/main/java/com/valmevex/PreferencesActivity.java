/*
 * Shows the settings screen. A SettingsFragment is added into the R.id.settings container of the
 * layout, and the action bar is set to show the home and up affordances.
 */
package com.valmevex;

import android.app.ActionBar;
import android.os.Bundle;

import unnamed.BaseActivity;
import unnamed.CompatActionBar;
import unnamed.FragmentHost;
import unnamed.FragmentOperations;
import unnamed.FragmentRegistry;
import unnamed.SettingsFragment;
import unnamed.ToolbarDecor;

public class PreferencesActivity extends BaseActivity {
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preferences);
        // The fragment is added only when there is no saved state, that is on a fresh start, and
        // not when the activity is recreated.
        if (savedInstanceState == null) {
            FragmentHost host = fragmentController.host;
            FragmentRegistry manager = host.fragmentManager;
            FragmentOperations transaction = new FragmentOperations(manager);
            transaction.addOperation(R.id.settings, new SettingsFragment(), null, 2);
            transaction.commitTransaction(false);
        }
        CompatActionBar actionBar = obtainActionBar();
        // The action bar can be absent, for example under a theme without one; the display options
        // are then left unchanged.
        if (actionBar != null) {
            ToolbarDecor toolbar = actionBar.toolbar;
            int displayOptions = toolbar.displayOptions;
            actionBar.homeAsUpSet = true;
            // Masking and then OR-ing sets DISPLAY_HOME_AS_UP and keeps the other display options.
            // The next call does the same for DISPLAY_SHOW_HOME.
            toolbar.setDisplayOptions((displayOptions & ~ActionBar.DISPLAY_HOME_AS_UP)
                    | ActionBar.DISPLAY_HOME_AS_UP);
            toolbar.setDisplayOptions((toolbar.displayOptions & ~ActionBar.DISPLAY_SHOW_HOME)
                    | ActionBar.DISPLAY_SHOW_HOME);
        }
    }
}
