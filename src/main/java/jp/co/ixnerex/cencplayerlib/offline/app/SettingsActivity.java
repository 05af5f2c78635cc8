/*
 * Shows the offline settings: a root preference fragment in offline_settings_frame, with nested
 * screens pushed onto the back stack through onPreferenceStartFragment. The root screen removes
 * settings according to the drawer flag and removable storage, appends an app-version entry, and
 * adds or removes a developer-options category on each resume. A lifecycle-bound host compares
 * each OfflinePreferences entry with the default preferences file, writes the differing values in
 * one batch and then registers the shared change listener. usesExternalStorage is static so that
 * the static nested fragment class can read it.
 */
package jp.co.ixnerex.cencplayerlib.offline.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentFactory;
import androidx.fragment.app.FragmentManager;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreference;

import java.util.ArrayList;

import jp.co.rapidplayer.R;
import jp.co.ixnerex.toolbox.lifecycle.ResourceLifecycleBridge;

import app.offline.OfflineUtil;
import app.offline.ui.BackStackListener;
import app.offline.ui.BooleanPrefWriter;
import app.offline.ui.OfflinePreferences;

import devmode.DevModeToggleListener;
import devsupport.PreferenceHelper;
import devmode.VersionClickListener;

import callback.ScreenCallback;

public class SettingsActivity extends AppCompatActivity implements PreferenceFragmentCompat.OnPreferenceStartFragmentCallback {
    public static boolean usesExternalStorage = false;

    @Override
    public final boolean onPreferenceStartFragment(PreferenceFragmentCompat caller, Preference pref) {
        // getExtras creates the bundle when none exists, so the new fragment always gets non-null
        // arguments; the result of this first call is not needed.
        if (pref.peekExtras() == null) {
            pref.getExtras();
        }
        return manageFragment(caller, pref.getExtras(), pref.getFragment());
    }

    /**
     * Returns false for a preference without a fragment class, which leaves the click to default
     * handling. Otherwise it builds the fragment through the FragmentFactory, sets the calling
     * screen as its target, and replaces the frame with a back stack entry so that Back returns to
     * the caller.
     */
    private boolean manageFragment(PreferenceFragmentCompat caller, Bundle args, String fragmentName) {
        if (fragmentName == null) {
            return false;
        } else {
            FragmentFactory factory = getSupportFragmentManager().getFragmentFactory();
            getClassLoader();
            Fragment fragment = factory.instantiate(getClassLoader(), fragmentName);
            fragment.setArguments(args);
            fragment.setTargetFragment(caller, 0);
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.offline_settings_frame, fragment, null);
            // Same as addToBackStack(null)
            if (!transaction.isAddToBackStackAllowed()) {
                throw new IllegalStateException("This FragmentTransaction is not allowed to be added to the back stack.");
            }
            transaction.addToBackStack(null);
            transaction.commit();
            return true;
        }
    }

    /**
     * Used only for the root screen, with no back stack entry, so Back from the root finishes the
     * activity.
     */
    private void replaceFragment(int containerViewId, Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(containerViewId, fragment, null);
        transaction.commit();
    }

    public static class PreferencesFragment extends PreferenceFragmentCompat {
        public static final int defaultValue = 0;

        @Override
        public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.offline_preferences, rootKey);

            // With a drawer and removable storage nothing is removed. Without both, the whole
            // general category goes. Without a drawer only the swipe switch goes, matching
            // HomeActivity, which re-reads swiping after settings only with a drawer. Without
            // removable storage only the destination-storage choice goes.
            if (false == getResources().getBoolean(R.bool.USE_DRAWER) || false == SettingsActivity.usesExternalStorage) {
                PreferenceCategory generalSettings = (PreferenceCategory) getPreferenceScreen()
                        .findPreference(getString(R.string.pref_key_offline_general_settings));
                if (false == getResources().getBoolean(R.bool.USE_DRAWER) && false == SettingsActivity.usesExternalStorage) {
                    getPreferenceScreen().removePreference(generalSettings);
                } else if (false == getResources().getBoolean(R.bool.USE_DRAWER)) {
                    SwitchPreference preference = (SwitchPreference) getPreferenceScreen().findPreference(getString(R.string.pref_key_offline_enable_swiping));
                    generalSettings.removePreference(preference);
                } else if (false == SettingsActivity.usesExternalStorage) {
                    ListPreference preference = (ListPreference) getPreferenceScreen().findPreference(getString(R.string.pref_key_offline_destination_storage));
                    generalSettings.removePreference(preference);
                }
            }

            // The listener is attached only when the mobile-network checkbox exists in the
            // inflated XML.
            CheckBoxPreference preference = (CheckBoxPreference) getPreferenceScreen().findPreference(getString(R.string.pref_key_offline_allow_mobile_network));
            if (preference != null) {
                ScreenCallback prefChangeListener = new ScreenCallback(16, this, preference);
                preference.setOnPreferenceChangeListener(prefChangeListener);
            }

            PreferenceScreen screen = getPreferenceScreen();
            // The category is added to the screen before the package lookup, so a failed lookup
            // leaves it empty, with only the trace printed.
            try {
                Context context = screen.getContext();
                PreferenceCategory category = new PreferenceCategory(context, null);
                category.setTitle(context.getString(R.string.pref_title_app_version));
                screen.addPreference(category);

                PackageManager pm = context.getPackageManager();
                String name = context.getPackageName();
                PackageInfo packageInfo = pm.getPackageInfo(name, 0);
                Preference appPreference = new Preference(context);
                appPreference.setSummary(packageInfo.versionName);
                appPreference.setOnPreferenceClickListener(new VersionClickListener(context));
                category.addPreference(appPreference);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

        }

        @Override
        public final void onResume() {
            super.onResume();
            
            // Runs on every resume, so the category follows the current dev flag after returning
            // from a nested screen: it is removed from its parent when the flag is off, built once
            // when the flag is on and the category is missing, and left alone otherwise.
            PreferenceScreen screen = getPreferenceScreen();
            Context context = screen.getContext();
            PreferenceCategory preference = (PreferenceCategory) screen.findPreference(context.getString(R.string.pref_key_category_dev_options));
            if (false == PreferenceHelper.isDevOptionsEnabled(context)) {
                if (preference != null) {
                    preference.getParent().removePreference(preference);
                }
            } else if (preference == null) {
                preference = new PreferenceCategory(screen.getContext(), null);
                String dev_options = context.getString(R.string.pref_key_category_dev_options);
                preference.setKey(dev_options);
                // A key is required but missing
                if (!preference.hasKey() && TextUtils.isEmpty(dev_options)) {
                    if (TextUtils.isEmpty(preference.getKey())) {
                        throw new IllegalStateException(
                                "Preference does not have a key assigned.");
                    }
                }

                String title = context.getString(R.string.category_developer_options);
                preference.setTitle(title);
                screen.addPreference(preference);

                SwitchPreference t = new SwitchPreference(context, null);
                String switchTitle = t.getContext().getString(R.string.pref_title_use_dev_options);
                t.setTitle(switchTitle);
                // The switch starts from the same flag that led to building the category, so it
                // starts checked.
                boolean isDevOptionsEnabled = PreferenceHelper.isDevOptionsEnabled(context);
                t.setChecked(isDevOptionsEnabled);
                t.setOnPreferenceChangeListener(new DevModeToggleListener(context));
                preference.addPreference(t);

                Preference pref = new Preference(context);
                pref.setSummary("Open DevOptions");
                // Because a fragment class name is set, a click goes through
                // onPreferenceStartFragment and manageFragment, which opens DevOptionsFragment on
                // the back stack.
                pref.setFragment("jp.co.ixnerex.cencplayerlib.utility.devmode.DevOptionsFragment");
                preference.addPreference(pref);
            }
        }
    }

    /**
     * Host handed to the ResourceLifecycleBridge that onCreate adds as a lifecycle observer; it
     * caches one OfflinePreferences instance.
     */
    public final ResourceLifecycleBridge.Host storageLifecycleCallback = new ResourceLifecycleBridge.Host() {
        public OfflinePreferences offlinePreferences = null;

        {
            // The instance initializer sets the host's activity field to this settings activity.
            activity = SettingsActivity.this;
        }

        @Override
        public final void syncPreferences() {
            OfflinePreferences preferences = getOfflinePreferences();
            boolean externalStorage = SettingsActivity.usesExternalStorage;
            Context activityContext = SettingsActivity.this;
            Context appContext = activityContext.getApplicationContext();

            String prefsName = appContext.getPackageName() + "_preferences";
            SharedPreferences sharedPref = appContext.getSharedPreferences(prefsName, MODE_PRIVATE);
            
            // Collects the entries whose stored value differs from the current one
            ArrayList<OfflinePreferences.PrefApplier> toWrite = new ArrayList<>();
            // For each entry, the value stored under its key (the entry default when absent) is
            // compared with readValue, and a writer is queued only where the two differ. Example:
            // key absent, default false and readValue true queue one writer for true; equal values
            // queue nothing.
            for (OfflinePreferences.PrefEntry prefEntry : OfflinePreferences.entries) {
                int keyRes = prefEntry.keyRes;
                Context context = preferences.appContext;
                String key = context.getString(keyRes);
                boolean saved = sharedPref.getBoolean(key, prefEntry.defaultValue);
                boolean current = prefEntry.readValue(context);
                if (saved != current) {
                    toWrite.add(new BooleanPrefWriter(key, current));
                }
            }

            // All differences go through one editor and a single apply; with no difference, no
            // edit is started.
            if (!toWrite.isEmpty()) {
                SharedPreferences.Editor editor = sharedPref.edit();

                for (OfflinePreferences.PrefApplier applier : toWrite) {
                    applier.apply(editor);
                }
                editor.apply();
            }

            Context context2 = activityContext.getApplicationContext();
            String key3 = context2.getPackageName() + "_preferences";
            SharedPreferences sp = context2.getSharedPreferences(key3, MODE_PRIVATE);
            // The listener comes from the cached instance, the same one whose context was read
            // above, and is registered on the same preferences file.
            SharedPreferences.OnSharedPreferenceChangeListener l = getOfflinePreferences().changeListener;
            sp.registerOnSharedPreferenceChangeListener(l);
        }

        // Creates the OfflinePreferences from the application context on first use and returns
        // that instance afterwards.
        public final OfflinePreferences getOfflinePreferences() {
            OfflinePreferences prefs = this.offlinePreferences;
            if (prefs != null) {
                return prefs;
            } else {
                OfflinePreferences created = new OfflinePreferences(SettingsActivity.this.getApplicationContext());
                offlinePreferences = created;
                return created;
            }
        }
    };

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.offline_settings_activity);

        replaceFragment(R.id.offline_settings_frame, new PreferencesFragment());
        Toolbar toolbar = findViewById(R.id.toolbar);
        getDelegate().setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        
        // Registered with the fragment manager, so it receives each back stack change made by
        // nested preference screens.
        BackStackListener listener = new BackStackListener(fragmentManager);
        fragmentManager.addOnBackStackChangedListener(listener);

        // The root fragment committed above builds its screen only after onCreate returns, because
        // commit runs the transaction later, so it reads this value.
        usesExternalStorage = OfflineUtil.hasRemovableStorage(this);

        // Hands storageLifecycleCallback to a bridge that observes this activity's lifecycle.
        ResourceLifecycleBridge bridge = new ResourceLifecycleBridge(storageLifecycleCallback);
        getLifecycle().addObserver(bridge);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes the whole activity, even from a nested screen, instead of popping the back
        // stack; HomeActivity then receives request code 1000.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
}
