/*
 * Runs the home screen of the offline app: a pager of tab fragments whose tag list is built from
 * resource flags and from whether removable storage exists, with a drawer and an options menu that
 * both select tabs by those tags. A headless OfflineContentFragment is added once and found again
 * by its tag after recreation. The activity implements OfflineContentFragment.OfflineListener, and
 * its download, removal and cache callbacks either move to a tab after a short delay or rerun the
 * one-shot intent-extra check. Each new intent starts an app-update check. When navigationHelper
 * reports its result, the intent data is parsed into AppParams and either broadcast or parked on
 * the fragment until a storage is chosen. By SDK level, the date-time check and the
 * pending-request reset run either in the resume/pause pair or in the start/stop pair, and
 * settings changes return through request code 1000.
 */
package jp.co.ixnerex.cencplayerlib.offline.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;

import com.google.android.exoplayer2.util.Util;
import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import jp.co.rapidplayer.R;
import jp.co.ixnerex.cencplayerlib.appupdate.AppUpdateLauncher;
import jp.co.ixnerex.cencplayerlib.browser.ui.BrowserFragment;
import jp.co.ixnerex.cencplayerlib.offline.app.ui.SwipeControlPager;
import jp.co.ixnerex.cencplayerlib.offline.core.OfflineContentFragment;
import jp.co.ixnerex.cencplayerlib.offline.core.OfflineDateTimeCheckRunnable;

import pager.PagerHolder;
import pager.StorageSelectorDialog;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.offline.DownloadState;
import app.offline.LicenseUriParser;
import app.offline.OfflineUtil;
import app.offline.ui.DelayedHomeAction;
import app.offline.ui.HomeDrawerToggle;
import app.offline.ui.HomePageChangeListener;
import app.offline2.BaseLibraryFragment;
import app.params.AppParams;

import navigation.NavigationHelper;

import callback.ScreenCallback;
import tasks.DeferredAction;

public class HomeActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, OfflineContentFragment.OfflineListener {
    public static final int defaultValue = 0;
    /**
     * Owns the pager and its registry of tab tags; onCreate creates it, so the methods that read
     * it rely on onCreate having run.
     */
    public PagerHolder tabAdapter;
    public DrawerLayout drawerLayout = null;
    public Toolbar toolbar = null;
    /**
     * While false, handleIntentExtras does nothing; it is cleared before the extras are read, so
     * each setting acts on the extras at most once.
     */
    public boolean pendingIntentCheck = false;
    /**
     * Set from OfflineUtil in onCreate; it chooses between three library tabs or one, which
     * library menu item is hidden, whether the storage chooser appears, and which library tab
     * onContentRemoved opens.
     */
    public boolean usesExternalStorage = false;
    public String currentTabName; // 現在のtabTagを保持
    public final NavigationHelper navigationHelper = new NavigationHelper(this, new NavigationHelper.Listener() {
        /**
         * After the notification permission step, granted or not, the offline link goes on to the
         * offline controller; the storage chooser comes first while no storage was chosen, and its
         * answer hands the link on.
         */
        @Override
        public void onResult(boolean granted) {
            // ParseTask parses the current intent's data, and onPostExecute receives the result; a
            // null result ends the flow, with nothing broadcast and nothing parked.
            new LicenseUriParser.ParseTask() {
                @Override
                public void onPostExecute(AppParams params) {
                    if (null == params) {
                        return;
                    }
                    // The open mode is the offline_scheme extra of the intent the activity holds
                    // when parsing finishes.
                    params.openMode = getIntent().getStringExtra("offline_scheme");
                    // When a storage is already chosen, the params go out in a local broadcast;
                    // otherwise they wait in pendingRequest, and ensureStorageChosen has already
                    // opened the chooser.
                    if (ensureStorageChosen()) {
                        LocalBroadcastManager.getInstance(HomeActivity.this).sendBroadcast(new Intent("offline_part").putExtra("app_params", params));
                    } else {
                        offlineFragment.pendingRequest = params;
                    }
                }
            }.execute(getIntent().getData());
        }
    });

    /**
     * Maps each tab tag to its drawer menu id so checkNavigationItem can mark the shown tab; it
     * holds the same eight pairs that onNavigationItemSelected maps back from ids.
     */
    public static final class MenuIdMap extends HashMap<String, Integer> {
        public MenuIdMap() {
            put("frg_browser", R.id.offline_menu_browse);
            put("frg_library", R.id.offline_menu_library);
            put("frg_libraryAll", R.id.offline_menu_all);
            put("frg_libraryInternal", R.id.offline_menu_builtin_storage);
            put("frg_libraryExternal", R.id.offline_menu_sd_card);
            put("frg_download", R.id.offline_menu_download);
            put("frg_help", R.id.offline_menu_help);
            put("frg_privacyPolicies", R.id.offline_menu_privacy_policy);
        }
    }

    public final MenuIdMap menuIdMap = new MenuIdMap();
    /**
     * Set when onCreate finds saved state; currentTabName then holds the restored tag.
     */
    public boolean restoredFromState = false;
    /**
     * Headless fragment added under its simple class name; the same tag finds it again after
     * recreation.
     */
    public OfflineContentFragment offlineFragment;

    /**
     * Returns true only when the drawer layout exists, contains nav_view, and that drawer is open;
     * it then closes all drawers, which lets onBackPressed consume the press.
     */
    public final boolean closeDrawerIfOpen() {
        if (null != this.drawerLayout) {
            View drawer = this.drawerLayout.findViewById(R.id.nav_view);
            
            boolean open = false;
            if (drawer != null) open = this.drawerLayout.isDrawerOpen(drawer);
            if (open) {
                this.drawerLayout.closeDrawers();
                return true;
            }
        }
        return false;
    }

    /**
     * Acts on the download extras of the fragment's activity intent: extra_downloading takes
     * precedence over extra_downloaded, and with extra_downloaded the listener's removal callback
     * runs before the content opens. Example: extra_downloaded true and extra_content_id 7 give
     * onContentRemoved, then openContent(7); without the id, the default of -1 skips opening.
     */
    public final void handleIntentExtras() {
        if (pendingIntentCheck) {
            pendingIntentCheck = false;
            
            // While the fragment is detached its activity is null, so the extras are skipped, and
            // the flag stays cleared.
            if (offlineFragment.getActivity() != null) {
                if (offlineFragment.getActivity().getIntent().getBooleanExtra("extra_downloading", false)) {
                    OfflineContentFragment.OfflineListener listener = offlineFragment.listener;
                    if (null != listener) {
                        listener.onDownloadsChanged();
                    }
                } else if (offlineFragment.getActivity().getIntent().getBooleanExtra("extra_downloaded", false)) {
                    int contentId = offlineFragment.getActivity().getIntent().getIntExtra("extra_content_id", -1);
                    OfflineContentFragment.OfflineListener listener = offlineFragment.listener;
                    if (null != listener) {
                        listener.onContentRemoved();
                    }
                    if (-1 != contentId) {
                        offlineFragment.openContent(contentId);
                    }
                }
            }
        }
    }

    @Override
    public final void onInitializeRequired() {
        // Only a library page reloads its items; any other page ignores the request. finishUpdate
        // follows the lookup, the same pairing used in onBackPressed.
        PagerHolder adapter = this.tabAdapter;
        Fragment current = adapter.registry.getItemFragment(adapter.pager, adapter.pager.getCurrentItem());
        adapter.registry.finishUpdate();
        if (current instanceof BaseLibraryFragment) {
            ((BaseLibraryFragment) current).reloadItems();
        }
    }

    /**
     * Returns true when a destination storage was already chosen or there is no removable storage
     * to choose from. Otherwise it shows the chooser, targeted at offlineFragment with request
     * code 2000, and returns false so the caller waits. Example: SD card present and flag unset
     * gives the dialog and false; flag set gives true without a dialog.
     */
    @Override
    public final boolean ensureStorageChosen() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String key = getString(R.string.pref_key_offline_initialized_destination_storage);
        boolean initialized = preferences.getBoolean(key, false);
        
        if (initialized) {
            return true; // 既にストレージ選択済みなら処理続行
        }
        
        if (usesExternalStorage) {
            StorageSelectorDialog dialog = new StorageSelectorDialog();
            dialog.setTargetFragment(offlineFragment, 2000);
            dialog.show(getSupportFragmentManager(), "storage_selector");
            return false;
        } else {
            return true;
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1000 is the request code of onSettingsRequested. The swipe flag is re-read only with a
        // drawer, the one case in which the settings screen keeps the swipe switch, and it
        // defaults to true as in onCreate.
        if (1000 == requestCode) {
            if (getResources().getBoolean(R.bool.USE_DRAWER)) {
                PagerHolder adapter = tabAdapter;
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                String key = getString(R.string.pref_key_offline_enable_swiping);
                boolean enable = prefs.getBoolean(key, true);
                adapter.pager.setSwipeEnabled(enable);
            }
        }
    }

    @Override
    public final void onBackPressed() {
        // Back first closes an open drawer, then steps back in the web history of the browser
        // page, and only then falls through to the default handling.
        if (!closeDrawerIfOpen()) {
            PagerHolder adapter = tabAdapter;
            Fragment current = adapter.registry.getItemFragment(adapter.pager, adapter.pager.getCurrentItem());
            adapter.registry.finishUpdate();
            boolean handled = false;
            if (current instanceof BrowserFragment) {
                BrowserFragment browser = (BrowserFragment) current;
                if (browser.webView.canGoBack()) {
                    browser.webView.goBack();
                    handled = true;
                }
            }
            if (!handled) {
                super.onBackPressed();
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.offline_activity);

        // On recreation the fragment manager restores the headless fragment itself, so it is
        // looked up by tag instead of being added again; the tab falls back to frg_browser when no
        // tag was saved.
        if (savedInstanceState != null) {
            currentTabName = savedInstanceState.getString("current_position", "frg_browser");
            restoredFromState = true;
            offlineFragment = (OfflineContentFragment) getSupportFragmentManager().findFragmentByTag(OfflineContentFragment.class.getSimpleName());
        } else {
            offlineFragment = new OfflineContentFragment();
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction tx = fm.beginTransaction();
            String tag = OfflineContentFragment.class.getSimpleName();
            Fragment frag = offlineFragment;
            tx.add(frag, tag);
            tx.commit();
        }

        // Applies the preference defaults only once
        String sharedPreferencesName = getPackageName() + "_preferences";
        // The flag lives in its own private file, so the preference XML is inflated into the
        // default preferences file only until the flag is written.
        SharedPreferences defaultValueSp = getSharedPreferences("_has_set_default_values", MODE_PRIVATE);
        boolean hasRun = defaultValueSp.getBoolean("_has_set_default_values", false);

        if (!hasRun) {
            PreferenceManager manager = new PreferenceManager(this);
            // This name matches the file that PreferenceManager.getDefaultSharedPreferences reads
            // elsewhere in this class.
            manager.setSharedPreferencesName(sharedPreferencesName);
            manager.inflateFromResource(this, R.xml.offline_preferences, null);
            defaultValueSp.edit().putBoolean("_has_set_default_values", true).apply();
        }

        // Must be set before the tab list and the drawer menu below, because both branch on it.
        usesExternalStorage = OfflineUtil.hasRemovableStorage(this);

        this.toolbar = findViewById(R.id.toolbar);
        getDelegate().setSupportActionBar(this.toolbar);

        FragmentManager fm = getSupportFragmentManager();

        SwipeControlPager viewPager = findViewById(R.id.view_pager);

        // Tab order follows these adds, and each tag must match a MenuIdMap key. Example: with
        // browser on, removable storage, help off and privacy on, the order is frg_browser,
        // frg_libraryAll, frg_libraryInternal, frg_libraryExternal, frg_download,
        // frg_privacyPolicies.
        List<String> items = new ArrayList<>();

        if (getResources().getBoolean(R.bool.offline_use_browser))
            items.add("frg_browser");

        if (usesExternalStorage) {
            items.add("frg_libraryAll");
            items.add("frg_libraryInternal");
            items.add("frg_libraryExternal");
        } else {
            items.add("frg_library");
        }

        items.add("frg_download");

        if (getResources().getBoolean(R.bool.offline_use_help))
            items.add("frg_help");

        if (getResources().getBoolean(R.bool.offline_use_privacy_policy))
            items.add("frg_privacyPolicies");

        HomePageChangeListener listener = new HomePageChangeListener(this);
        this.tabAdapter = new PagerHolder(fm, items, viewPager, listener);

        SharedPreferences swipePreferences = PreferenceManager.getDefaultSharedPreferences(this);
        String swipeKey = getString(R.string.pref_key_offline_enable_swiping);
        // Swiping is enabled when the setting was never stored.
        boolean swipeEnable = swipePreferences.getBoolean(swipeKey, true);
        viewPager.setSwipeEnabled(swipeEnable);

        this.drawerLayout = findViewById(R.id.drawer_layout);

        if (getResources().getBoolean(R.bool.USE_DRAWER)) {
            // Registers the toggle as drawer listener, then syncs its indicator with the drawer state
            ActionBarDrawerToggle toggle = new HomeDrawerToggle(this, this, this.drawerLayout, this.toolbar);
            DrawerLayout drawerLayout = this.drawerLayout;
            drawerLayout.addDrawerListener(toggle);

            toggle.syncState();
        } else {
            // Without a drawer, the layout is locked closed so it can't be swiped open.
            this.drawerLayout.requestDisallowInterceptTouchEvent(true);
            this.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }

        NavigationView navigationView = findViewById(R.id.nav_view);
        if (navigationView != null) {
            navigationView.setNavigationItemSelectedListener(this);
            Menu menu = navigationView.getMenu();
            menu.findItem(R.id.offline_menu_browse).setVisible(getResources().getBoolean(R.bool.offline_use_browser));
            menu.findItem(R.id.offline_menu_help).setVisible(getResources().getBoolean(R.bool.offline_use_help));
            menu.findItem(R.id.offline_menu_privacy_policy).setVisible(getResources().getBoolean(R.bool.offline_use_privacy_policy));
            // Hides the library item that doesn't fit: the single-library item when removable
            // storage exists, the SD-aware one when it doesn't.
            menu.findItem(usesExternalStorage ? R.id.offline_menu_library : R.id.offline_menu_library_with_sd).setVisible(false);
        }

        // Marks the drawer item of the page the pager shows after setup, using the registry key at
        // the current index.
        PagerHolder adapter = this.tabAdapter;
        int currentIndex = adapter.pager.getCurrentItem();
        String currentTag = adapter.registry.keys.get(currentIndex);
        checkNavigationItem(currentTag);

        // Sends the launching intent down the same path as later intents.
        onNewIntent(getIntent());
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An intent with close_myself ends this activity, and no update check runs for it.
        if (intent.getBooleanExtra("close_myself", false)) {
            finish();
            return;
        }
        
        // Both checkForUpdate calls in this class lock AppUpdateLauncher.class; this one passes a
        // callback that carries the intent and false, while onResume passes no callback and true.
        ScreenCallback onComplete = new ScreenCallback(15, this, intent);
        synchronized (AppUpdateLauncher.class) {
            AppUpdateLauncher.checkForUpdate(this, onComplete, false);
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        // At SDK 23 and below, the pending-request count is reset on pause; above it, on stop. The
        // date-time check uses the matching resume/start split, so each SDK level runs exactly one
        // of each pair.
        if (Util.SDK_INT <= 23) {
            if (DownloadState.pendingRequests != 0) {
                DownloadState.pendingRequests = 0;
            }
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        
        synchronized (AppUpdateLauncher.class) {
            AppUpdateLauncher.checkForUpdate(this, null, true);
        }
        if (Util.SDK_INT <= 23) {
            checkOfflineDateTime();
        }

        // The stored language follows Locale.getDefault. A first run only records it; a change
        // records the new value, posts DeferredAction after 100 ms and skips the intent extras
        // below. Example: stored ja and current en store en, post the action and set langChanged.
        Locale currentLocale = Locale.getDefault();
        String currentLanguage = currentLocale.getLanguage();
        String savedLang = PreferenceManager.getDefaultSharedPreferences(this)
                .getString(getString(R.string.pref_key_offline_i18n_language), "");
        boolean langChanged = false;
        if (TextUtils.isEmpty(savedLang)) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            editor.putString(getString(R.string.pref_key_offline_i18n_language), currentLanguage);
            editor.apply();
        } else if (!savedLang.equals(currentLanguage)) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            editor.putString(getString(R.string.pref_key_offline_i18n_language), currentLanguage);
            editor.apply();
            new Handler().postDelayed(new DeferredAction(this, 4), 100L);
            langChanged = true;
        }

        // Intent extras are handled only when DownloadState.ready is set and the language
        // did not change during this resume.
        if (DownloadState.ready && !langChanged) {
            handleIntentExtras();
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        if (Util.SDK_INT > 23) {
            checkOfflineDateTime();
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
        if (Util.SDK_INT > 23) {
            if (DownloadState.pendingRequests != 0) {
                DownloadState.pendingRequests = 0;
            }
        }
    }

    /**
     * Runs OfflineDateTimeCheckRunnable on a new thread but joins it, so the calling thread, here
     * the main thread of the lifecycle callbacks, blocks until the check ends; an interrupt only
     * prints its trace.
     */
    public final void checkOfflineDateTime() {
        if (OfflineUtil.isDateTimeSettingsRequired(this)) {
            Thread th = new Thread(new OfflineDateTimeCheckRunnable(this));
            th.start();
            try {
                th.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts the tab change 100 ms later on a Handler bound to the calling thread's looper instead
     * of switching at once; the drawer selection and the listener callbacks go through here.
     */
    public final void selectTabDelayed(String tab) {
        DelayedHomeAction action = new DelayedHomeAction(this, tab, 0);
        new Handler().postDelayed(action, 100L);
    }

    /**
     * A tag with no menu id leaves the checked item unchanged, and a missing nav_view is skipped.
     */
    public final void checkNavigationItem(String tag) {
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        if (navigationView != null) {
            Integer id = menuIdMap.get(tag);
            if (id != null) {
                navigationView.setCheckedItem(id);
            }
        }
    }

    @Override
    public final void onDownloadsChanged() {
        selectTabDelayed("frg_download");
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.offline_options, menu);
        return true;
    }

    @Override
    public final boolean onNavigationItemSelected(MenuItem item) {
        // Reverses MenuIdMap; ids not listed select no tab, yet the drawer still closes and the
        // item counts as handled.
        int id = item.getItemId();
        String tabName = null;
        if (id == R.id.offline_menu_browse) {
            tabName = "frg_browser";
        } else if (id == R.id.offline_menu_library) {
            tabName = "frg_library";
        } else if (id == R.id.offline_menu_all) {
            tabName = "frg_libraryAll";
        } else if (id == R.id.offline_menu_builtin_storage) {
            tabName = "frg_libraryInternal";
        } else if (id == R.id.offline_menu_sd_card) {
            tabName = "frg_libraryExternal";
        } else if (id == R.id.offline_menu_download) {
            tabName = "frg_download";
        } else if (id == R.id.offline_menu_help) {
            tabName = "frg_help";
        } else if (id == R.id.offline_menu_privacy_policy) {
            tabName = "frg_privacyPolicies";
        }

        if (null != tabName) {
            selectTabDelayed(tabName);
        }

        closeDrawerIfOpen();
        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // Help and privacy switch tabs at once, unlike the delayed drawer path; every branch
        // returns false.
        int id = item.getItemId();
        String tabName = null;
        if (id == R.id.action_settings) {
            onSettingsRequested();
        } else if (id == R.id.action_help) {
            tabName = "frg_help";
            PagerHolder pagerHolder = this.tabAdapter;
            pagerHolder.selectTab(tabName);
        } else if (id == R.id.action_privacy_policy) {
            tabName = "frg_privacyPolicies";
            PagerHolder pagerHolder = this.tabAdapter;
            pagerHolder.selectTab(tabName);
        } else if (id == R.id.action_exit) {
            finish();
        }

        return false;
    }

    @Override
    public final boolean onPrepareOptionsMenu(Menu menu) {
        // Visibility follows the same resource flags that decide whether those tabs exist.
        menu.findItem(R.id.action_help).setVisible(getResources().getBoolean(R.bool.offline_use_help));
        boolean vis = getResources().getBoolean(R.bool.offline_use_privacy_policy);
        MenuItem privacyItem = menu.findItem(R.id.action_privacy_policy);
        privacyItem.setVisible(vis);
        return true;
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // Read back in onCreate under current_position; a null tag restores as frg_browser.
        String position = this.currentTabName;
        outState.putString("current_position", position);
    }

    @Override
    public final void onContentRemoved() {
        // Returns to the library: the combined tab with removable storage, the single one
        // otherwise.
        selectTabDelayed(usesExternalStorage ? "frg_libraryAll" : "frg_library");
    }

    @Override
    public final void onSettingsRequested() {
        Intent intent = new Intent(this, SettingsActivity.class);
        // onActivityResult matches request code 1000 to re-apply the swipe setting.
        startActivityForResult(intent, 1000);
    }

    @Override
    public final void onCacheCleared() {
        // Reruns the one-shot intent-extra handling, which does nothing unless pendingIntentCheck
        // is set.
        handleIntentExtras();
    }

    /** The home screen shows no download progress of its own. */
    @Override
    public final void hideProgress() {
    }

    /** Shows the page of the tab tag at once. */
    public final void selectPage(String tag) {
        tabAdapter.selectTab(tag);
    }

    /** Closes the drawer before the pager moves to another page. */
    public final void preparePageChange() {
        closeDrawerIfOpen();
    }

    /** Hosts the notification permission request of navigationHelper. */
    public final class NotificationPermissionHandler {
        public final HomeActivity outer = HomeActivity.this;
    }
}
