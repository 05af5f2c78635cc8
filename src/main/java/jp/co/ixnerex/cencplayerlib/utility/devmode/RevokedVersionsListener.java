/*
 * Shows the revoked-versions text just entered as the edit-text preference's summary.
 */
package jp.co.ixnerex.cencplayerlib.utility.devmode;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;

public  final class RevokedVersionsListener implements Preference.OnPreferenceChangeListener {
    private final EditTextPreference preference;

    public RevokedVersionsListener(EditTextPreference preference) {
        this.preference = preference;
    }

    @Override
    public boolean onPreferenceChange(Preference aPreference, Object newValue) {
        CharSequence v = (CharSequence) newValue;
        // Returning true accepts the change, so the preference also persists the new text.
        preference.setSummary(v);
        return true;
    }
}
