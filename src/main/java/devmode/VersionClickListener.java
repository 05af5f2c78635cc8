package devmode;

import android.content.Context;

import androidx.preference.Preference;

import devsupport.PreferenceHelper;
import jp.co.rapidplayer.R;
import prefs.PreferenceWriter;

/**
 * The settings screen's app version row: a click turns the developer options on (the settings
 * screen shows their category when it resumes).
 */
public final class VersionClickListener implements Preference.OnPreferenceClickListener {
    public final Context context;

    public VersionClickListener(Context context) {
        this.context = context;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        PreferenceWriter.put(context, PreferenceHelper.getPreferences(context), context.getString(R.string.pref_key_use_dev_options), true);
        return true;
    }
}
