/*
 * Copies the newly entered minimum version into the edit-text preference's summary.
 */
package jp.co.ixnerex.cencplayerlib.utility.devmode;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;

public  final class MinimumVersionListener implements Preference.OnPreferenceChangeListener {
    private final EditTextPreference preference;

    public MinimumVersionListener(EditTextPreference preference) {
        this.preference = preference;
    }

    @Override
    public boolean onPreferenceChange(Preference aPreference, Object newValue) {
        CharSequence v = (CharSequence) newValue;
        // The cast holds because EditTextPreference hands over its text; true lets the value be
        // stored.
        preference.setSummary(v);
        return true;
    }
}
