/*
 * Reads and writes single values in a named, private SharedPreferences file. Reads go through the
 * file's full map, and writes are handed to PreferenceWriter, which picks the typed setter;
 * getValue and putValue only forward.
 */
package preferences;

import android.content.Context;

import prefs.PreferenceWriter;

/**
 * Values kept in a named preferences file.
 */
public final class PreferenceStore {
    @SuppressWarnings("unchecked")
    public static <T> T get(Context context, String fileName, String key, T defaultValue) {
        Object value = context.getSharedPreferences(fileName, Context.MODE_PRIVATE).getAll().get(key);
        // The cast to T is unchecked, so a value stored with another type fails with
        // ClassCastException where the caller uses it, not here. A missing key gives defaultValue.
        return value != null ? (T) value : defaultValue;
    }

    public static void put(Context context, String fileName, String key, Object value) {
        PreferenceWriter.put(context, context.getSharedPreferences(fileName, Context.MODE_PRIVATE), key, value);
    }

    public static <T> T getValue(Context context, String fileName, String key, T defaultValue) {
        return get(context, fileName, key, defaultValue);
    }

    public static void putValue(Context context, String fileName, String key, Object value) {
        put(context, fileName, key, value);
    }
}
