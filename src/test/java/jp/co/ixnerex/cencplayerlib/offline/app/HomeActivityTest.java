/*
 * Drives HomeActivity under Robolectric through its entry paths: the launcher through the splash,
 * VIEW links, notification extras and permission answers. Every test starts the activity through
 * start(), which runs setup and then idles the main looper so that posted work has run before any
 * assertion. Tabs are read through the activity's PagerHolder. Its registry.keys lists the tab
 * tags in pager order, tab() maps the current pager index to a tag, and page() returns the
 * fragment behind a tag. A local file server is started before each test, and the static
 * DownloadState.ready flag is cleared after it.
 */
package jp.co.ixnerex.cencplayerlib.offline.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.view.Menu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import androidx.core.view.GravityCompat;
import androidx.preference.PreferenceManager;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.util.Arrays;

import app.offline.DownloadState;
import jp.co.rapidplayer.R;
import jp.co.ixnerex.cencplayerlib.SplashScreen;
import jp.co.ixnerex.cencplayerlib.browser.ui.BrowserFragment;
import pager.PagerHolder;
import standin.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    /**
     * JUnit makes a new instance for each test, so this field holds the application of the test
     * that is running.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void serve() throws Exception {
        // Serves stubs/www so that pages loaded by the browser tab get an answer.
        LocalServer.start(new File("stubs/www"));
    }

    @After
    public void reset() {
        // Two tests set this static flag to true; clearing it keeps a ready library from reaching
        // later tests.
        DownloadState.ready = false;
    }

    private ActivityController<HomeActivity> start(Intent intent) {
        // setup() takes the activity through create, start, postCreate, resume and visible before
        // settle() runs the work it posted.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, intent).setup();
        settle();
        return controller;
    }

    /** Runs the update check's answer and the delayed tab switches. */
    private static void settle() {
        // Advances the main looper clock by 500 ms and runs the tasks that fall due in that time;
        // tasks posted for later stay queued.
        ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    private static String tab(HomeActivity home) {
        PagerHolder holder = home.tabAdapter;
        // registry.keys has the same order as the pager, so current item 0 gives "frg_browser".
        return holder.registry.keys.get(holder.pager.getCurrentItem());
    }

    private static Fragment page(HomeActivity home, String tag) {
        PagerHolder holder = home.tabAdapter;
        // Gets the page at the tag's index in registry.keys, for example index 2 for
        // "frg_download" when there is no removable storage.
        Fragment page = holder.registry.getItemFragment(holder.pager, holder.registry.keys.indexOf(tag));
        // finishUpdate is called after fetching, as a pager adapter does, so any pending fragment
        // change is completed before the test reads the page's views or arguments.
        holder.registry.finishUpdate();
        return page;
    }

    /** J1: the launcher's intent goes through the splash to the home screen: its tabs, the drawer and the portal in the browser tab. */
    @Test
    public void launcherOpensHomeWithTabsAndDrawer() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Only create() runs; the splash starts HomeActivity, and the test takes that intent from
        // the application's shadow.
        Robolectric.buildActivity(SplashScreen.class, launcher).create();
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());

        HomeActivity activity = start(home).get();
        // Without removable storage there is a single "frg_library" tab between the browser and
        // download tabs.
        assertEquals(Arrays.asList("frg_browser", "frg_library", "frg_download", "frg_help", "frg_privacyPolicies"), activity.tabAdapter.registry.keys);
        assertEquals("frg_browser", tab(activity));
        BrowserFragment browser = (BrowserFragment) page(activity, "frg_browser");
        // The first page the browser tab loads is the app_default_page_uri string resource.
        assertEquals(activity.getString(R.string.app_default_page_uri), shadowOf(browser.webView).getLastLoadedUrl());

        Menu drawer = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        assertTrue(drawer.findItem(R.id.offline_menu_library).isVisible());
        // The library entry that lists storages stays hidden when no removable storage is set.
        assertFalse(drawer.findItem(R.id.offline_menu_library_with_sd).isVisible());
        assertEquals(R.id.offline_menu_browse, ((NavigationView) activity.findViewById(R.id.nav_view)).getCheckedItem().getItemId());
    }

    /** J4: with a removable storage the library has three tabs, each page told its storage, and the first download asks for the storage. */
    @Test
    public void removableStorageGivesLibraryTabsAndAStorageChoice() {
        // Marks the first external files directory as removable and mounted before start, so the
        // activity builds library tabs for each storage.
        ShadowEnvironment.setExternalStorageRemovable(app.getExternalFilesDirs(null)[0], true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        HomeActivity activity = start(new Intent(app, HomeActivity.class)).get();

        assertEquals(Arrays.asList("frg_browser", "frg_libraryAll", "frg_libraryInternal", "frg_libraryExternal", "frg_download", "frg_help", "frg_privacyPolicies"),
                activity.tabAdapter.registry.keys);
        // The storage_location argument runs 0 for all storages, 1 for internal and 2 for
        // external.
        assertEquals(0, page(activity, "frg_libraryAll").getArguments().getInt("storage_location"));
        assertEquals(1, page(activity, "frg_libraryInternal").getArguments().getInt("storage_location"));
        assertEquals(2, page(activity, "frg_libraryExternal").getArguments().getInt("storage_location"));
        Menu drawer = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        assertFalse(drawer.findItem(R.id.offline_menu_library).isVisible());
        assertTrue(drawer.findItem(R.id.offline_menu_library_with_sd).isVisible());

        // A removed content shows the library of all storages.
        activity.onContentRemoved();
        settle();
        assertEquals("frg_libraryAll", tab(activity));

        // The first download asks where downloads go; the answer is kept and not asked again.
        assertFalse(activity.ensureStorageChosen());
        settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        settle();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals("1", prefs.getString(app.getString(R.string.pref_key_offline_destination_storage), null));
        // Once a destination is stored the call returns true and shows no dialog.
        assertTrue(activity.ensureStorageChosen());
    }

    /** J4: the drawer and the options menu switch tabs; the menu opens the settings and exits. */
    @Test
    public void drawerAndOptionsMenuSwitchTabsAndOpenSettings() {
        HomeActivity activity = start(new Intent(app, HomeActivity.class)).get();
        NavigationView navigation = activity.findViewById(R.id.nav_view);
        // Opening the drawer without animation lets the menu action act at once.
        activity.drawerLayout.openDrawer(GravityCompat.START, false);
        // A drawer item switches the tab, checks its own menu item and sets the toolbar title,
        // which the next asserts check.
        navigation.getMenu().performIdentifierAction(R.id.offline_menu_download, 0);
        settle();
        assertEquals("frg_download", tab(activity));
        assertEquals(R.id.offline_menu_download, navigation.getCheckedItem().getItemId());
        assertEquals(activity.getString(R.string.offline_menu_download), activity.toolbar.getTitle().toString());

        Menu options = activity.toolbar.getMenu();
        // Options items switch tabs without a settle() call, so the switch happens within the
        // click itself.
        options.performIdentifierAction(R.id.action_privacy_policy, 0);
        assertEquals("frg_privacyPolicies", tab(activity));
        options.performIdentifierAction(R.id.action_help, 0);
        assertEquals("frg_help", tab(activity));
        options.performIdentifierAction(R.id.action_settings, 0);
        // Settings is started for a result, so it is read with getNextStartedActivityForResult.
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
        options.performIdentifierAction(R.id.action_exit, 0);
        // The exit item finishes the activity.
        assertTrue(activity.isFinishing());
    }

    /** J4: a "browse" link opens its URL in the browser tab. */
    @Test
    public void browseLinkOpensInTheBrowserTab() {
        ActivityController<HomeActivity> controller = start(new Intent(app, HomeActivity.class));
        HomeActivity activity = controller.get();
        // Moving to the download tab first shows that the VIEW intent itself brings the browser
        // tab back.
        activity.tabAdapter.selectTab("frg_download");
        String url = "http://127.0.0.1:8089/help.html";
        // newIntent hands the VIEW intent to the running activity rather than creating a new one.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url), app, HomeActivity.class));
        settle();
        assertEquals("frg_browser", tab(activity));
        assertEquals(url, shadowOf(((BrowserFragment) page(activity, "frg_browser")).webView).getLastLoadedUrl());
    }

    /** J5: back goes back in the browser's history before it leaves the home screen. */
    @Test
    public void backGoesBackInTheBrowserHistoryFirst() {
        HomeActivity activity = start(new Intent(app, HomeActivity.class)).get();
        BrowserFragment browser = (BrowserFragment) page(activity, "frg_browser");
        // The shadow history now holds two entries with help.html as the current one, so one back
        // step returns to portal.html.
        shadowOf(browser.webView).pushEntryToHistory("http://127.0.0.1:8089/portal.html");
        shadowOf(browser.webView).pushEntryToHistory("http://127.0.0.1:8089/help.html");
        activity.onBackPressed();
        assertEquals("http://127.0.0.1:8089/portal.html", browser.webView.getUrl());
        assertFalse(activity.isFinishing());
        // At portal.html there is no earlier entry, so this back press leaves the home screen.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /** J4: a tap on the downloading notification opens the download tab once the library is ready. */
    @Test
    public void downloadingNotificationOpensTheDownloadTab() {
        // Set before start because the notification extras are handled while the activity starts.
        DownloadState.ready = true;
        HomeActivity activity = start(new Intent(app, HomeActivity.class)
                .putExtra("extra_with_notification", true).putExtra("extra_downloading", true)).get();
        assertEquals("frg_download", tab(activity));
    }

    /** The downloaded notification opens the library tab that exists (one library without removable storage). */
    @Test
    public void downloadedNotificationOpensTheLibraryTab() {
        DownloadState.ready = true;
        HomeActivity activity = start(new Intent(app, HomeActivity.class)
                .putExtra("extra_with_notification", true).putExtra("extra_downloaded", true)).get();
        // Without removable storage the library tab's tag is "frg_library", not "frg_libraryAll".
        assertEquals("frg_library", tab(activity));
    }

    /** J4: on Android 13+ an "offline" link asks for the notification permission first. */
    @Test
    public void offlineLinkAsksForTheNotificationPermission() {
        HomeActivity activity = start(offlineLink()).get();
        // The offline link should lead to a request for exactly one permission,
        // POST_NOTIFICATIONS.
        assertEquals(Arrays.asList(Manifest.permission.POST_NOTIFICATIONS), Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
    }

    /** A refusal the platform wants explained shows why notifications are asked for; OK asks again. */
    @Test
    public void refusalWithRationaleAsksAgain() {
        HomeActivity activity = start(offlineLink()).get();
        // The rationale flag is set after the first request and before the refusal, so the denial
        // handling sees it.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true);
        ShadowActivity.PermissionsRequest first = refuse(activity);
        assertEquals(activity.getString(R.string.notification_permission_rationale), message());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // A different request object shows that OK asked for the permission again.
        assertNotSame(first, shadowOf(activity).getLastRequestedPermission());
    }

    /** Any other refusal tells that notifications are off. */
    @Test
    public void refusalWithoutRationaleTellsNotificationsAreOff() {
        HomeActivity activity = start(offlineLink()).get();
        refuse(activity);
        assertEquals(activity.getString(R.string.notification_permission_denied), message());
    }

    private Intent offlineLink() {
        // The extra offline_scheme set to "offline" is what sets this VIEW intent apart from a
        // plain browse link.
        return new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:8089/media/clip.mpd"), app, HomeActivity.class).putExtra("offline_scheme", "offline");
    }

    private static ShadowActivity.PermissionsRequest refuse(HomeActivity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Robolectric does not answer permission requests, so the denial is passed back by hand
        // with the request's own code and permissions.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        settle();
        return request;
    }

    private static String message() {
        // Reads the text of android.R.id.message in the latest dialog, the view that holds an
        // AlertDialog's message.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }
}
