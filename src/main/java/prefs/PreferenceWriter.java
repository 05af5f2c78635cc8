/*
 * Stores one value under a key by choosing the editor setter that matches the value's runtime
 * type.
 */
package prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Writes one value of any preference type into the given preferences.
 */
public final class PreferenceWriter {
    public static void put(Context context, SharedPreferences preferences, String key, Object value) {
        SharedPreferences.Editor editor = preferences.edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            // Every other type, including Double, is stored as its toString(); a null value passes
            // a null string, which removes the key.
            editor.putString(key, value == null ? null : value.toString());
        }
        // apply() updates memory at once and writes to disk in the background.
        editor.apply();
    }
}
