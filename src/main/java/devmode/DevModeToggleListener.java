/*
 * Writes the switch's new value under the developer-options key in the developer preferences file,
 * the same key and file that the version row sets and PreferenceHelper.isDevOptionsEnabled reads.
 */
package devmode;

import android.content.Context;

import androidx.preference.Preference;

import devsupport.PreferenceHelper;
import jp.co.rapidplayer.R;
import prefs.PreferenceWriter;

/**
 * The settings screen's developer-options switch: keeps its state in the developer preferences.
 */
public final class DevModeToggleListener implements Preference.OnPreferenceChangeListener {
    public final Context context;

    public DevModeToggleListener(Context context) {
        this.context = context;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        PreferenceWriter.put(context, PreferenceHelper.getPreferences(context), context.getString(R.string.pref_key_use_dev_options), newValue);
        // Returning true lets the switch take the new value as its own state.
        return true;
    }
}
