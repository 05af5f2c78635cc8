package app.offline;

/**
 * The offline download settings, kept in the "DownloadMaster" preferences that the download
 * service's main loop listens to: each with its key there and its default.
 */
public enum OfflineSetting {
    STOP("stop", false),
    NET_3G("3g", false),
    SIMUL_DL("download.simultaneously", false);

    public static final String PREFERENCES_NAME = "DownloadMaster";

    public final String key;
    public final Object defaultValue;

    OfflineSetting(String key, Object defaultValue) {
        this.key = key;
        this.defaultValue = defaultValue;
    }
}
