package useragent;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.UUID;

/**
 * Gives the installation id that the app's user agents carry. It is made once and kept in the
 * default preferences under "application_id", as the browser and the player do.
 */
public final class UserAgentProvider {
    public static UserAgentProvider instance = null;
    public final Context context;

    public UserAgentProvider(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized UserAgentProvider getInstance(Context context) {
        if (null == instance) {
            instance = new UserAgentProvider(context);
        }
        return instance;
    }

    public final String getConfig() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String id = pref.getString("application_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            pref.edit().putString("application_id", id).commit();
        }
        return id;
    }
}
