/*
 * Shows the developer options screen, bound to the shared preferences file whose name
 * PreferenceHelper supplies. onCreate points the preference manager at that file and inflates the
 * screen. onViewCreated fills each switch and text field from values stored through
 * PreferenceHelper and attaches listeners that mirror edits into the summaries, and onResume
 * rereads the dev-options switch. A reset entry writes 0 to a next-notice time kept in a separate
 * file, named from the package name plus a suffix. A re-provisioning entry runs ReProvisioningTask
 * on a background thread.
 */
package jp.co.ixnerex.cencplayerlib.utility.devmode;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.co.rapidplayer.R;

import devsupport.PreferenceHelper;
import devsupport.ReProvisioningTask;
import preferences.PreferenceStore;

@Keep
public class DevOptionsFragment extends PreferenceFragmentCompat {
    /**
     * Suffix appended to the package name to form the file that holds the next update-notice time.
     */
    private static String APP_UPDATE_PREF_FILE_NAME = ".UPDATE_SUPPORT_PREF";

    /**
     * Left empty because onCreate inflates the screen itself.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String name = PreferenceHelper.getPreferencesName(getContext());
        // Set before inflating so that the preferences read from and persist to this file rather
        // than the default one.
        getPreferenceManager().setSharedPreferencesName(name);
        this.addPreferencesFromResource(R.xml.dev_preferences);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        {
            // The checked state comes from PreferenceHelper rather than from the switch's own
            // persisted value, and onResume repeats this.
            SwitchPreference pref = findPreference(getString(R.string.pref_key_use_dev_options));
            if (pref != null) {
                pref.setChecked(PreferenceHelper.isDevOptionsEnabled(getContext()));
                pref.setOnPreferenceChangeListener(new SwitchChangeListener(pref));
            }
        }
        {
            // When nothing is stored, the switches fall back to defaults taken from boolean
            // resources.
            SwitchPreference pref = findPreference(getString(R.string.pref_key_overwrite_latest_version));
            if (pref != null) {
                pref.setChecked(
                        PreferenceHelper.getValue(
                                getContext(),
                                getString(R.string.pref_key_overwrite_latest_version),
                                getResources().getBoolean(R.bool.pref_def_overwrite_latest_version)
                        ));
            }
        }
        {
            // The summary starts as the stored version, and the listener keeps it current after
            // edits.
            final EditTextPreference pref = findPreference(getString(R.string.pref_key_dummy_latest_version));
            if (pref != null) {
                String version = PreferenceHelper.getValue(getContext(),getString(R.string.pref_key_dummy_latest_version),getString(R.string.pref_def_dummy_latest_version));
                pref.setText(version);
                pref.setSummary(version);
                pref.setOnPreferenceChangeListener(new LatestVersionListener(pref));
            }
        }
        {
            SwitchPreference pref = findPreference(getString(R.string.pref_key_overwrite_remote_config));
            if (pref != null) {
                pref.setChecked(
                        PreferenceHelper.getValue(
                                getContext(),
                                getString(R.string.pref_key_overwrite_remote_config),
                                getResources().getBoolean(R.bool.pref_def_overwrite_remote_config)
                                ));
            }
        }
        {
            final EditTextPreference pref = findPreference(getString(R.string.pref_key_dummy_minimum_version));
            if (pref != null) {
                String version = PreferenceHelper.getValue(getContext(),getString(R.string.pref_key_dummy_minimum_version),getString(R.string.pref_def_dummy_minimum_version));
                pref.setText(version);
                pref.setSummary(version);
                pref.setOnPreferenceChangeListener(new MinimumVersionListener(pref));
            }
        }
        {
            final EditTextPreference pref = findPreference(getString(R.string.pref_key_dummy_revoked_versions));
            if (pref != null) {
                String versions = PreferenceHelper.getValue(getContext(),getString(R.string.pref_key_dummy_revoked_versions),getString(R.string.pref_def_dummy_revoked_versions));
                pref.setText(versions);
                pref.setSummary(versions);
                pref.setOnPreferenceChangeListener(new RevokedVersionsListener(pref));
            }
        }
        {
            final EditTextPreference pref = findPreference(getString(R.string.pref_key_next_update_notice));
            if (pref != null) {
                // Must match the name getNextNoticeDate builds, so the reset and the displayed
                // time refer to the same file.
                final String prefFileName = getContext().getPackageName() + APP_UPDATE_PREF_FILE_NAME;

                // 現在の設定データ「次回表示日時」を表示する
                pref.setSummary(getNextNoticeDate());

                // 次回表示設定データをリセットする
                final Preference prefReset = findPreference(getString(R.string.pref_key_reset_next_notice_data));
                if (prefReset != null) {
                    prefReset.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            // Zero moves the stored time back to the epoch, so the refreshed
                            // summary shows the epoch start in the device's time zone.
                            Long noticeDate = 0L;
                            PreferenceStore.putValue(getContext(), prefFileName, "pref_key_next_notice", noticeDate);
                            pref.setSummary(getNextNoticeDate());
                            // Returning false reports the click as not handled.
                            return false;
                        }
                    });
                }
            }
        }

        {
            final Preference pref = findPreference(getString(R.string.pref_key_force_re_provisioning));
            if (pref != null) {
                pref.setOnPreferenceClickListener(DevOptionsFragment::onReprovisionPreferenceClick);
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        {
            SwitchPreference pref = findPreference(getString(R.string.pref_key_use_dev_options));
            if (pref != null) {
                pref.setChecked(PreferenceHelper.isDevOptionsEnabled(getContext()));
            }
        }
    }

    /**
     * Each click creates a new single-thread executor; shutdown lets the submitted task finish and
     * then ends the thread, without waiting here.
     */
    private static boolean onReprovisionPreferenceClick(Preference preference) {
        ExecutorService es = Executors.newSingleThreadExecutor();
        es.execute(new ReProvisioningTask());
        es.shutdown();
        return false;
    }

   @NonNull
   private String getNextNoticeDate() {
       final String prefFileName = getContext().getPackageName() + APP_UPDATE_PREF_FILE_NAME;
       Long noticeDate = PreferenceStore.getValue(
               getContext(),
               prefFileName,
               "pref_key_next_notice",
               0L) ;
       Calendar c = Calendar.getInstance();
       c.setTimeInMillis(noticeDate);
       // The fixed locale keeps the formatted digits the same whatever the device locale.
       SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPAN);
       return sdf.format(c.getTime());
   }

}
