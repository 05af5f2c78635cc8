/*
 * Static readers over one private preferences file named from the package; every lookup opens that
 * file afresh through the context and returns the caller's default when the key is absent.
 */
package devsupport;

import android.content.Context;
import android.content.SharedPreferences;

import jp.co.rapidplayer.R;

/**
 * The developer options and overrides, kept in their own preferences file.
 */
public final class PreferenceHelper {
    public static String getPreferencesName(Context context) {
        // The file name depends only on the package, so every context of the app reaches the same
        // file.
        return context.getPackageName() + ".DEV_OPTIONS_PREF";
    }

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(getPreferencesName(context), Context.MODE_PRIVATE);
    }

    public static boolean getValue(Context context, String key, boolean defaultValue) {
        return getPreferences(context).getBoolean(key, defaultValue);
    }

    public static String getValue(Context context, String key, String defaultValue) {
        return getPreferences(context).getString(key, defaultValue);
    }

    /**
     * An absent key reads as false.
     */
    public static boolean getBoolean(Context context, String key) {
        return getValue(context, key, false);
    }

    public static String getStringValue(Context context, String key, String defaultValue) {
        return getValue(context, key, defaultValue);
    }

    /**
     * The developer options count as off until a listener writes true under this key.
     */
    public static boolean isDevOptionsEnabled(Context context) {
        return getBoolean(context, context.getString(R.string.pref_key_use_dev_options));
    }
}
