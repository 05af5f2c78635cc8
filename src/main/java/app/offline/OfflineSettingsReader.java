/*
 * Opens the private DownloadMaster preferences for each reader and answers boolean settings,
 * falling back to each setting's default when its key is unset.
 */
package app.offline;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads the offline download settings (OfflineSetting) from the "DownloadMaster" preferences.
 */
public final class OfflineSettingsReader {
    public final SharedPreferences preferences;

    public OfflineSettingsReader(Context context) {
        this.preferences = context.getSharedPreferences(OfflineSetting.PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Both factories build a new reader on every call; nothing is cached.
     */
    public static OfflineSettingsReader get(Context context) {
        return new OfflineSettingsReader(context);
    }

    public static OfflineSettingsReader getInstance(Context context) {
        return get(context);
    }

    public boolean isSet(OfflineSetting setting) {
        // The default is cast to Boolean, so only settings with boolean defaults can be read; all
        // three shown use false.
        return preferences.getBoolean(setting.key, (Boolean) setting.defaultValue);
    }

    /** Downloads are stopped (paused) by the settings or the download list. */
    public boolean isStopped() {
        return isSet(OfflineSetting.STOP);
    }

    /**
     * Same STOP key as isStopped.
     */
    public boolean isPaused() {
        return isStopped();
    }

    public boolean isMultipleDownload() {
        return isSet(OfflineSetting.SIMUL_DL);
    }

    /**
     * Same SIMUL_DL key as isMultipleDownload.
     */
    public boolean isMultipleDownloadEnabled() {
        return isMultipleDownload();
    }
}
