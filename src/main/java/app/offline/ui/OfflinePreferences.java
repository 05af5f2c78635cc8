/*
 * Declares the offline download preferences as a fixed table of entries, each pairing a preference
 * key resource and default with a way to read the current setting and to save a new one through a
 * DownloadController. Each instance keeps the application context and its own PrefChangeListener,
 * which walks this table when shared preferences change and hands each matching boolean to its
 * entry. PrefApplier lets small objects such as BooleanPrefWriter put one value into a
 * SharedPreferences editor.
 */
package app.offline.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.offline.DownloadNetwork;
import app.offline.DownloadController;
import app.offline.OfflineSetting;
import app.offline.OfflineSettingsReader;
import jp.co.rapidplayer.R;

/**
 * Keeps the offline download preferences in sync with the offline settings.
 */
public final class OfflinePreferences {

    /**
     * PrefChangeListener checks keys in this array's order; each default is cast from an
     * OfflineSetting default, so that value must be a non-null Boolean.
     */
    public static final PrefEntry[] entries = {
            new PrefEntry(R.string.pref_key_offline_stop_download,
                    (Boolean) OfflineSetting.STOP.defaultValue) {
                @Override
                public boolean readValue(final Context context) {
                    return OfflineSettingsReader.get(context).isStopped();
                }

                @Override
                public void writeValue(final Context context, final boolean b) {
                    // Each write builds a fresh controller, sets only one field and saves it, so
                    // the entries never share a controller instance.
                    final DownloadController controller = new DownloadController(context);
                    controller.stopped = b;
                    controller.save();
                }
            },
            new PrefEntry(R.string.pref_key_offline_allow_mobile_network,
                    (Boolean) OfflineSetting.NET_3G.defaultValue) {
                @Override
                public boolean readValue(final Context context) {
                    return DownloadNetwork.isMobileNetworkAllowed(context);
                }

                @Override
                public void writeValue(final Context context, final boolean b) {
                    final DownloadController controller = new DownloadController(context);
                    controller.mobileNetworkAllowed = b;
                    controller.save();
                }
            },
            new PrefEntry(R.string.pref_key_offline_use_multiple_download,
                    (Boolean) OfflineSetting.SIMUL_DL.defaultValue) {
                @Override
                public boolean readValue(final Context context) {
                    // Unlike the other two entries, this one reads the stored preference itself
                    // and falls back to the settings reader only when the key is absent.
                    return PreferenceManager.getDefaultSharedPreferences(context)
                            .getBoolean(context.getString(R.string.pref_key_offline_use_multiple_download),
                                    OfflineSettingsReader.get(context).isMultipleDownload());
                }

                @Override
                public void writeValue(final Context context, final boolean b) {
                    final DownloadController controller = new DownloadController(context);
                    controller.multipleDownload = b;
                    controller.save();
                }
            }
    };

    public final Context appContext;
    public final PrefChangeListener changeListener;

    public OfflinePreferences(final Context context) {
        // Keeping the application context rather than the one passed in stops this object from
        // holding on to an activity.
        this.appContext = context.getApplicationContext();
        this.changeListener = new PrefChangeListener(this);
    }

    public interface PrefApplier {
        void apply(SharedPreferences.Editor editor);
    }

    public abstract static class PrefEntry {
        public final int keyRes;
        public final boolean defaultValue;

        public PrefEntry(final int keyRes, final boolean defaultValue) {
            this.keyRes = keyRes;
            this.defaultValue = defaultValue;
        }

        public abstract boolean readValue(Context context);

        public abstract void writeValue(Context context, boolean value);
    }
}
