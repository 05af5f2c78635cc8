/*
 * Hosts the player's preference screen. The activity inflates a layout, places a framework
 * PreferenceFragment loaded from the player preferences XML into its frame, and shows an up button
 * that closes the screen.
 */
package jp.co.ixnerex.cencplayerlib.player;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import jp.co.rapidplayer.R;

/**
 * Settings for the player.
 */
public class SettingsActivity extends AppCompatActivity {
    // ----------------------------------------------------------------------
    // Override methods
    // ----------------------------------------------------------------------
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player_settings_activity);
        // This uses the platform fragment manager because SettingsFragment extends
        // android.preference.PreferenceFragment, not a support-library fragment. Replace swaps out
        // any fragment already in the frame, so a recreated activity keeps one fragment.
        getFragmentManager().beginTransaction().replace(R.id.dummySettingFrame, new SettingsFragment()).commit();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    @Override
    public final boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
        	// Up only closes the screen and reports RESULT_OK to the caller. Every other item goes
        	// to the default handling.
        	setResult(RESULT_OK);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
   
    /**
     * A preference fragment for the user preferences.
     */
    public static final class SettingsFragment extends PreferenceFragment {
        @Override
        public final void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.player_preferences);
        }
    }
}
