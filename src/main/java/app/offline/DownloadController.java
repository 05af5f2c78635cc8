package app.offline;

import android.content.Context;

/**
 * Changes the offline download settings: set the fields, then save() (settings screen) or
 * execute() (pause or resume from the download list). They go to the "DownloadMaster"
 * preferences, whose changes the download service's main loop takes up.
 */
public final class DownloadController {
    public final Context context;
    public boolean stopped;
    public boolean mobileNetworkAllowed;
    public boolean multipleDownload;
    public boolean pause;

    public DownloadController(Context context) {
        this.context = context.getApplicationContext();
        OfflineSettingsReader reader = OfflineSettingsReader.get(context);
        stopped = pause = reader.isStopped();
        mobileNetworkAllowed = reader.isSet(OfflineSetting.NET_3G);
        multipleDownload = reader.isMultipleDownload();
    }

    public void save() {
        context.getSharedPreferences(OfflineSetting.PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean(OfflineSetting.STOP.key, stopped)
                .putBoolean(OfflineSetting.NET_3G.key, mobileNetworkAllowed)
                .putBoolean(OfflineSetting.SIMUL_DL.key, multipleDownload)
                .apply();
    }

    /** Pauses (pause true) or resumes the downloads. */
    public void execute() {
        stopped = pause;
        save();
    }
}
