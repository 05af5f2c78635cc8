/*
 * Holds one key and boolean and, as a PrefApplier, puts that pair into a given SharedPreferences
 * editor without committing it.
 */
package app.offline.ui;

import android.content.SharedPreferences;

public final class BooleanPrefWriter implements OfflinePreferences.PrefApplier {
    public final String key;
    public final boolean value;

    public BooleanPrefWriter(final String key, final boolean value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public final void apply(final SharedPreferences.Editor editor) {
        editor.putBoolean(key, value);
    }
}
