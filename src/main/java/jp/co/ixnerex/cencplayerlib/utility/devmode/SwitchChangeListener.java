/*
 * Sets the switch's checked state to the new boolean value and returns true, so the change is
 * stored too.
 */
package jp.co.ixnerex.cencplayerlib.utility.devmode;

import androidx.preference.Preference;
import androidx.preference.SwitchPreference;

public final class SwitchChangeListener implements Preference.OnPreferenceChangeListener {
	private final SwitchPreference preference;

	public SwitchChangeListener(SwitchPreference preference) {
		this.preference = preference;
	}

	@Override
	public boolean onPreferenceChange(Preference aPreference, Object newValue) {
		// SwitchPreference passes a Boolean, so the unboxing cast holds.
		boolean enable = (boolean) newValue;
		this.preference.setChecked(enable);
		return true;
	}
}
