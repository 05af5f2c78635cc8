/*
 * Forwards shared-preference changes to OfflinePreferences.entries: each entry whose key matches
 * gets the stored boolean through writeValue, with the owner's application context.
 */
package app.offline.ui;

import android.content.SharedPreferences;

public final class PrefChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
    public final OfflinePreferences owner;

    public PrefChangeListener(final OfflinePreferences owner) {
        this.owner = owner;
    }

    @Override
    public final void onSharedPreferenceChanged(final SharedPreferences prefs,
            final String chgKey) {
        for (final OfflinePreferences.PrefEntry entry : OfflinePreferences.entries) {
            final String key = owner.appContext.getString(entry.keyRes);
            // A null key, which Android passes when preferences are cleared, makes every entry
            // write its value, falling back to its default.
            if (chgKey == null || key.equals(chgKey)) {
                entry.writeValue(owner.appContext, prefs.getBoolean(key, entry.defaultValue));
            }
        }
    }
}
