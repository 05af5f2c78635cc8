/*
 * Keeps an edit-text preference's summary equal to the latest-version value just entered.
 */
package jp.co.ixnerex.cencplayerlib.utility.devmode;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;

public  final class LatestVersionListener implements Preference.OnPreferenceChangeListener {
    private final EditTextPreference preference;

    public LatestVersionListener(EditTextPreference preference) {
        this.preference = preference;
    }

    @Override
    public boolean onPreferenceChange(Preference aPreference, Object newValue) {
        CharSequence v = (CharSequence) newValue;
        // Returning true lets the preference save the new value as well.
        preference.setSummary(v);
        return true;
    }
}
