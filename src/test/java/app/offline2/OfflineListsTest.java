/*
 * Drives the offline library and download lists from end to end under Robolectric. Each test lays
 * out content folders, manifests and parcels, with library and license rows, the way a download
 * would leave them. It then shows a list fragment in a bare activity and runs, by hand, the
 * initialisation and purge services the lists start. Only after that does it read rows, menus,
 * dialogs, files and table counts. Static state shared with the code under test (the message bus,
 * the database helper singleton, the download state) is reset before each test.
 */
package app.offline2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.offline.DatabaseHelper;
import app.offline.DownloadState;
import app.offline.MediaParcel;
import app.offline.OfflineSettingsReader;
import app.offline.OfflineUtil;
import app.params.ManifestLoader;
import jp.co.ixnerex.cencplayerlib.offline.core.OfflineContentFragment;
import jp.co.ixnerex.cencplayerlib.offline.core.OfflineContentHelper;
import jp.co.ixnerex.cencplayerlib.offline.service.DeleteContentService;
import jp.co.ixnerex.cencplayerlib.offline.service.InitializeService;
import jp.co.ixnerex.cencplayerlib.offline.service.SmartForegroundService;
import jp.co.rapidplayer.R;
import offline.OfflineRefreshListener;
import standin.MessageBus;

import callback.ScreenCallback;

/** J15 library list, J16 download list, J18 delete and purge. */
@RunWith(RobolectricTestRunner.class)
public class OfflineListsTest {
    /**
     * Hosts every list fragment; the tests also read started activities and services from it
     * through Robolectric shadows.
     */
    private AppCompatActivity activity;
    /**
     * Writable database the helpers seed and count rows with, the same one the lists read.
     */
    private SQLiteDatabase db;

    @Before
    public void setUp() throws Exception {
        // Resets the message bus so nothing left by an earlier test reaches this one.
        MessageBus.fresh();
        // Nulling the singleton makes getInstance build a helper for this test's application
        // rather than reuse one from an earlier test.
        DatabaseHelper.instance = null;
        // The refresh test checks that ready turns false, so it must start true, with no download
        // ids marked canceled.
        DownloadState.ready = true;
        DownloadState.canceledIds.clear();
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // Turns off the date-and-time settings requirement so icon clicks reach their normal
        // action; the icon test turns it back on at its end to get dialog 113.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putBoolean(activity.getString(R.string.pref_key_offline_require_date_and_time_settings), false).apply();
        // Adds an OfflineContentFragment under its class name as tag before any list is shown.
        activity.getSupportFragmentManager().beginTransaction().add(new OfflineContentFragment(), "OfflineContentFragment").commitNow();
        db = DatabaseHelper.getInstance(activity).getWritableDatabase();
    }

    /** A content as a download leaves it (castle, pmparcel.json, media) and its library row. */
    private int content(String name, String title, int status, long size, String date, String retakeUrl) throws Exception {
        // Each content gets a folder named after it under storage location 0's offline directory,
        // while its library row's universal_name is "v_" + name.
        String dir = OfflineContentHelper.getOfflineDir(activity, 0) + "/" + name;
        new File(dir + "/media").mkdirs();
        // Status 4, the failed row in these tests, gets no manifest file; every other status gets
        // an empty clip.mpd.
        if (4 != status) {
            new File(dir + "/media/clip.mpd").createNewFile();
        }
        // The manifest carries the title, the retake URL the icon test opens, and the identity
        // vendor_id "v" with stock_id name beside the "v_" + name universal_name of the row.
        ManifestLoader castle = new ManifestLoader();
        castle.parse(new JSONObject().put("metadata", new JSONObject().put("title", title))
                .put("media_sources", new JSONArray().put(new JSONObject()
                        .put("media_url", "http://127.0.0.1:8089/media/clip.mpd").put("media_type", "application/dash+xml")
                        .put("license_retake_url", retakeUrl)
                        .put("identity", new JSONObject().put("vendor_id", "v").put("stock_id", name).put("revision", "1")))).toString());
        // The embedded part is written as embedded.json, the one file the parcel below lists.
        ManifestLoader.writeJson(castle.embedded, dir + "/embedded.json");
        MediaParcel parcel = new MediaParcel();
        // The flag passed is false only for status 1, the download still under way.
        parcel.initialize(1 != status, new JSONArray().put("embedded.json"));
        parcel.save(dir);
        // For status 1, size 2000 leaves a 1000-byte seg1.m4s beside a downloadinfo.json that
        // records the full 2000 bytes.
        if (1 == status) {
            // half of a download that the initialisation finds under way
            new FileOutputStream(dir + "/media/seg1.m4s").write(new byte[(int) size / 2]);
            File work = new File(activity.getCacheDir() + "/.WORK_69AC7762-D0DC-4DBE-83BF-91AFD2C3B283/0v_" + name);
            work.mkdirs();
            new FileOutputStream(work + "/downloadinfo.json").write(
                    ("[{\"src_url\":\"http://127.0.0.1:8089/media/seg1.m4s\",\"dst_path\":\"media/seg1.m4s\",\"size\":" + size + "}]").getBytes());
        }
        // Both sizes take size and both dates take date, which the size and date columns and the
        // sorts read; history is left to its default of 1, so the row sits in the history.
        db.execSQL("insert into library(universal_name, revision, path, status, location, title, total_size, downloaded_size, downloaded_date, create_date)"
                + " values(?, '1', ?, ?, 0, ?, ?, ?, ?, ?);", new Object[]{"v_" + name, name, status, title, size, size, date, date});
        // last_insert_rowid on the same connection gives the new row's _id, which tests use to aim
        // broadcasts at a row and count rows.
        Cursor c = db.rawQuery("select last_insert_rowid();", new String[0]);
        c.moveToFirst();
        int id = c.getInt(0);
        c.close();
        return id;
    }

    /** A licence record: the remaining and playback seconds given, or none acquired (licensedDate empty). */
    private void licence(String name, String licensedDate, long remaining, long purchase) {
        // replace keeps one licence per content, and update_date is set to now, so remaining time
        // counts down from this call.
        db.execSQL("replace into license(universal_name, revision, licensed_date, remaining_time, purchase_time, update_date) values(?, '1', ?, ?, ?, ?);",
                new Object[]{"v_" + name, licensedDate, remaining, purchase, OfflineUtil.formatTimestamp(new java.util.Date())});
    }

    /**
     * Storage location goes in the "storage_location" argument; replacing into
     * android.R.id.content swaps out whatever list was shown, as the sort test does with its
     * second library fragment.
     */
    private <T extends Fragment> T show(T fragment, int storageLocation) throws Exception {
        Bundle args = new Bundle();
        args.putInt("storage_location", storageLocation);
        fragment.setArguments(args);
        activity.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commitNow();
        fragment.setUserVisibleHint(true);
        // Running the services before returning means the list's initialisation has finished when
        // the test first reads it.
        runServices();
        return fragment;
    }

    /** Runs the library's initialisation and purge services the lists start, as Android would, then the main looper. */
    private void runServices() throws Exception {
        // Idles the main looper first so services started from posted work are already in the
        // started-service queue.
        shadowOf(Looper.getMainLooper()).idle();
        // Drains the queue one intent at a time; any service other than the initialisation and
        // delete services is taken off the queue without running.
        for (Intent intent; null != (intent = shadowOf(activity.getApplication()).getNextStartedService()); ) {
            Class<?> started = Class.forName(intent.getComponent().getClassName());
            if (InitializeService.class == started || DeleteContentService.class == started) {
                Class<? extends SmartForegroundService> service = started.asSubclass(SmartForegroundService.class);
                // startCommand(0, 1) calls onStartCommand with flags 0 and start id 1.
                Robolectric.buildService(service, intent).create().startCommand(0, 1);
                // Polls up to 100 times at 100 ms, about ten seconds, for the service to stop,
                // then moves on without failing if it is still running.
                for (int i = 0; i < 100 && SmartForegroundService.isServiceRunning(service); i++) {
                    Thread.sleep(100);
                }
            }
        }
        // This second idle delivers whatever the services posted back to the main thread, such as
        // list refreshes.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds a fresh row view with no view to reuse and clicks its item_control, then idles so
     * work the click posts has run.
     */
    private void click(BaseLibraryFragment fragment, int position) {
        fragment.adapter.getView(position, null, fragment.listView).findViewById(R.id.item_control).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads a TextView's text from a row view by id.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Titles in adapter order, built from fresh row views, so a test sees the order the list shows
     * after sorting and filtering.
     */
    private static List<String> titles(BaseLibraryFragment fragment) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < fragment.adapter.getCount(); i++) {
            titles.add(text(fragment.adapter.getView(i, null, fragment.listView), R.id.item_title));
        }
        return titles;
    }

    /**
     * Builds a menu outside any toolbar and runs both create and prepare, so visibility set while
     * preparing shows; tests rebuild it after state changes.
     */
    private Menu menu(Fragment fragment) {
        Menu menu = new MenuBuilder(activity);
        fragment.onCreateOptionsMenu(menu, activity.getMenuInflater());
        fragment.onPrepareOptionsMenu(menu);
        return menu;
    }

    /**
     * The first idle lets the dialog fragment show so getDialog has a dialog; the second runs what
     * the button's handler posts.
     */
    private static void press(OfflineDialogFragment dialog, int button) {
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The where clause is pasted in as written; "1" counts every row.
     */
    private int rows(String where) {
        Cursor c = db.rawQuery("select _id from library where " + where, new String[0]);
        int count = c.getCount();
        c.close();
        return count;
    }

    /** J15: completed rows with title, licence status, size and date; sort by the menu, kept for the next screen; title search. */
    @Test
    public void libraryListsSortsAndSearchesCompletedContent() throws Exception {
        // Sizes and dates differ so each sort gives its own order: by date Beta, Alpha, Gamma; by
        // title Alpha, Beta, Gamma; by size Beta (3000), Gamma (2000), Alpha (1000).
        content("b", "Beta", 3, 3000, "2024-01-03 10:00:00.000 +0000", "");
        content("a", "Alpha", 3, 1000, "2024-01-02 10:00:00.000 +0000", "");
        content("g", "Gamma", 3, 2000, "2024-01-01 10:00:00.000 +0000", "");
        // Only Beta has a licence, unlimited on both times, which reads as never expiring; Alpha
        // has no license row and reads as not acquired.
        licence("b", "2024-01-03", Long.MAX_VALUE, Long.MAX_VALUE);
        OfflineLibraryFragment library = show(new OfflineLibraryFragment(), 0);

        assertEquals(Arrays.asList("Beta", "Alpha", "Gamma"), titles(library));
        View row = library.adapter.getView(0, null, library.listView);
        assertEquals(activity.getString(R.string.offline_status_expiration) + " " + activity.getString(R.string.offline_status_never_expire), text(row, R.id.item_status));
        // 3000 bytes shows as "3KB".
        assertEquals(activity.getString(R.string.offline_status_size) + " 3KB", text(row, R.id.item_size));
        // The date column shows only the day part of downloaded_date.
        assertEquals("2024-01-03", text(row, R.id.item_date));
        assertEquals(activity.getString(R.string.offline_status_license) + " " + activity.getString(R.string.offline_status_not_acquired),
                text(library.adapter.getView(1, null, library.listView), R.id.item_status));

        Menu menu = menu(library);
        // Opens the sort submenu, where download date is checked as the starting order.
        menu.performIdentifierAction(R.id.action_sort, 0);
        Menu sort = menu.findItem(R.id.action_sort).getSubMenu();
        assertTrue(sort.findItem(R.id.action_sort_download_date).isChecked());
        library.onOptionsItemSelected(sort.findItem(R.id.action_sort_title));
        assertEquals(Arrays.asList("Alpha", "Beta", "Gamma"), titles(library));
        library.onOptionsItemSelected(sort.findItem(R.id.action_sort_size));
        assertEquals(Arrays.asList("Beta", "Gamma", "Alpha"), titles(library));

        // A new fragment still lists by size, so the sort picked last outlives the fragment.
        library = show(new OfflineLibraryFragment(), 0);
        assertEquals(Arrays.asList("Beta", "Gamma", "Alpha"), titles(library));
        SearchView search = (SearchView) menu(library).findItem(R.id.action_search).getActionView();
        // Submitting "mm" keeps only titles containing it, leaving Gamma.
        search.setQuery("mm", true);
        assertEquals(Arrays.asList("Gamma"), titles(library));

        SwipeRefreshLayout pull = library.getView().findViewById(R.id.swipe_refresh);
        pull.setRefreshing(true);
        // ScreenCallback kind 17 acts as the pull handler: it clears DownloadState.ready and
        // starts the initialisation, and once the services have run the spinner is off and the
        // search filter still holds.
        new ScreenCallback(17, library, pull).onRefresh();
        assertFalse(DownloadState.ready);
        runServices();
        assertFalse(pull.isRefreshing());
        assertEquals(Arrays.asList("Gamma"), titles(library));
    }

    /** Sort rules: date newest first, title then subtitle with missing ones first, size largest first. */
    @Test
    public void sortComparatorsOrderByTheirKeys() throws Exception {
        // The dates make the list show y, z, x newest first, which is how the items.get calls
        // below pick them; titles and subtitles are then changed in memory only.
        content("x", "Same", 3, 10, "2024-01-01 10:00:00.000 +0000", "");
        content("y", "Same", 3, 30, "2024-01-05 10:00:00.000 +0000", "");
        content("z", "", 3, 20, "2024-01-03 10:00:00.000 +0000", "");
        OfflineLibraryFragment library = show(new OfflineLibraryFragment(), 0);
        OfflineItem x = (OfflineItem) library.items.get(2), y = (OfflineItem) library.items.get(0), z = (OfflineItem) library.items.get(1);
        x.subtitle = "b";
        y.subtitle = null;
        z.title = null;
        List<OfflineItem> items = new ArrayList<>(Arrays.asList(x, y, z));
        // Mode 0 orders by date, newest first: y, z, x.
        items.sort(new OfflineSortComparator(library, 0));
        assertEquals(Arrays.asList(y, z, x), items);
        // Mode 1 puts z first for its missing title, then y before x within the shared title
        // "Same" because y's subtitle is missing.
        items.sort(new OfflineSortComparator(library, 1));
        assertEquals(Arrays.asList(z, y, x), items);
        // Size largest first: y 30, z 20, x 10.
        items.sort(new DownloadedSizeComparator(3));
        assertEquals(Arrays.asList(y, z, x), items);
    }

    /** J15/J18: long press, select all and delete remove the files and rows; the purge drops them once out of the history. */
    @Test
    public void selectAllAndDeleteRemoveTheContent() throws Exception {
        int kept = content("k", "Kept", 3, 10, "2024-01-01 10:00:00.000 +0000", "");
        content("o", "Old", 3, 10, "2024-01-02 10:00:00.000 +0000", "");
        // Every row but "Kept" leaves the history, so only "Old" can be purged.
        db.execSQL("update library set history=0 where _id<>" + kept);
        OfflineLibraryFragment library = show(new OfflineLibraryFragment(), 0);
        String dir = OfflineContentHelper.getOfflineDir(activity, 0);

        // Checking row 0 opens the action mode, whose menu then selects all rows and asks to
        // delete them; the confirmation is the dialog with callback id 109.
        library.listView.setItemChecked(0, true);
        library.actionMode.getMenu().performIdentifierAction(R.id.action_select_all, 0);
        library.actionMode.getMenu().performIdentifierAction(R.id.action_delete, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(109, library.actionController.dialog.callbackId);
        press(library.actionController.dialog, DialogInterface.BUTTON_POSITIVE);

        assertEquals(0, library.adapter.getCount());
        assertFalse(new File(dir + "/k").exists());
        assertFalse(new File(dir + "/o").exists());
        // After confirming, both folders are gone and both rows are marked status 5 rather than
        // deleted.
        assertEquals(2, rows("status=5"));
        // The purge deletes the status 5 row out of the history and keeps "Kept", leaving one row
        // in all.
        runServices();
        assertEquals(1, rows("1"));
        assertEquals(1, rows("_id=" + kept));
    }

    /** J16: rows of the history with live progress, pause and resume, and a finished row removed from the history. */
    @Test
    public void downloadListShowsProgressPausesAndRemovesFromHistory() throws Exception {
        // "Running" is status 1 with 1000 of 2000 bytes on disk; "Failed" is status 4.
        int running = content("r", "Running", 1, 2000, "", "");
        int failed = content("f", "Failed", 4, 10, "2024-01-01 10:00:00.000 +0000", "");
        OfflineListFragment downloads = show(new OfflineListFragment(), 0);
        assertEquals(Arrays.asList("Failed", "Running"), titles(downloads));

        LocalBroadcastManager bus = LocalBroadcastManager.getInstance(activity);
        // A progress broadcast of 1000 of 2000 bytes for the running row's id shows as "50.0%",
        // found through the tag "tag_item_rate" plus the row id.
        bus.sendBroadcast(new Intent("offline_broadcast_message").putExtra("message_download_progress", running)
                .putExtra("param_download_progress_current", 1000L).putExtra("param_download_progress_total", 2000L));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("50.0%", ((TextView) downloads.listView.findViewWithTag("tag_item_rate" + running)).getText().toString());
        assertEquals(activity.getString(R.string.offline_message_downloading), ((TextView) downloads.listView.findViewWithTag("tag_item_status" + running)).getText().toString());

        // A download count of 1 makes pause visible; after pausing, the same broadcast and a
        // rebuilt menu show resume in its place.
        bus.sendBroadcast(new Intent("offline_broadcast_message").putExtra("message_download_count", 1));
        shadowOf(Looper.getMainLooper()).idle();
        Menu menu = menu(downloads);
        assertTrue(menu.findItem(R.id.action_download_pause).isVisible());
        downloads.onOptionsItemSelected(menu.findItem(R.id.action_download_pause));
        assertTrue(OfflineSettingsReader.get(activity).isPaused());
        bus.sendBroadcast(new Intent("offline_broadcast_message").putExtra("message_download_count", 1));
        shadowOf(Looper.getMainLooper()).idle();
        menu = menu(downloads);
        assertFalse(menu.findItem(R.id.action_download_pause).isVisible());
        downloads.onOptionsItemSelected(menu.findItem(R.id.action_download_resume));
        assertFalse(OfflineSettingsReader.get(activity).isPaused());

        // Clicking row 0, "Failed", asks with dialog 107; confirming drops it from the list but
        // only clears its history flag, so the row stays in the table.
        click(downloads, 0);
        assertEquals(107, downloads.actionController.dialog.callbackId);
        press(downloads.actionController.dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("Running"), titles(downloads));
        assertEquals(1, rows("_id=" + failed + " and history=0"));
    }

    /** The library row's icon: retry, date check, licence acquisition, play, retake page or expiry notice, by the row's state. */
    @Test
    public void libraryIconActsOnTheRowState() throws Exception {
        // Dates make the list show these six rows in reverse order of creation; "Playable" has an
        // unlimited licence, "Retake" and "Expired" zero times, "AcquisitionFailed" an empty
        // licensed date, and the other two no license row.
        content("f", "Failed", 4, 10, "2024-01-01 10:00:00.000 +0000", "");
        content("n", "NotAcquired", 3, 10, "2024-01-02 10:00:00.000 +0000", "");
        content("p", "Playable", 3, 10, "2024-01-03 10:00:00.000 +0000", "");
        content("r", "Retake", 3, 10, "2024-01-04 10:00:00.000 +0000", "https://127.0.0.1:8089/retake");
        content("e", "Expired", 3, 10, "2024-01-05 10:00:00.000 +0000", "");
        content("a", "AcquisitionFailed", 3, 10, "2024-01-06 10:00:00.000 +0000", "");
        licence("p", "2024-01-03", Long.MAX_VALUE, Long.MAX_VALUE);
        licence("r", "2024-01-04", 0, 0);
        licence("e", "2024-01-05", 0, 0);
        licence("a", "", 0, 0);
        OfflineLibraryFragment library = show(new OfflineLibraryFragment(), 0);
        final List<Integer> acquired = new ArrayList<>();
        // Records the ids passed to onRemove, so a licence acquisition shows up as the clicked
        // row's id.
        library.listener = new OfflineRefreshListener() {
            public void refresh() { }
            public void onActionModeChanged() { }
            public void onSelectionModeChanged() { }
            public void onRemove(int id) {
                acquired.add(id);
            }
        };
        // rows newest first: AcquisitionFailed, Expired, Retake, Playable, NotAcquired, Failed
        List<String> outcomes = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            // Cleared before each click so a dialog from the row before is not read again.
            library.actionController.dialog = null;
            click(library, i);
            Intent started = shadowOf(activity).getNextStartedActivity();
            // Each click is sorted into a dialog with its id, no started activity (an acquisition
            // with the ids recorded), an activity without a component (its data string) or
            // playback.
            outcomes.add(null != library.actionController.dialog ? "dialog " + library.actionController.dialog.callbackId
                    : null == started ? "acquire " + acquired : null == started.getComponent() ? started.getDataString() : "play");
        }
        // items.get(4) is "NotAcquired", the row whose acquisition is expected; both
        // "AcquisitionFailed" and "Failed" expect dialog 111.
        assertEquals(Arrays.asList("dialog 111", "dialog 110", "jp.co.rapidplayer:browse:https://127.0.0.1:8089/retake", "play",
                "acquire [" + ((OfflineItem) library.items.get(4)).rowId + "]", "dialog 111"), outcomes);
        // The last dialog is Failed's 111; confirming marks that row status 5.
        press(library.actionController.dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, rows("status=5 and title='Failed'"));

        // With the date-and-time requirement on, the playable row 3 now gets dialog 113 instead of
        // starting playback.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putBoolean(activity.getString(R.string.pref_key_offline_require_date_and_time_settings), true).apply();
        click(library, 3);
        assertEquals(113, library.actionController.dialog.callbackId);
    }

    /** J16: a download list taken off the screen hears no more download broadcasts. */
    @Test
    public void removedListStopsListening() throws Exception {
        OfflineListFragment downloads = show(new OfflineListFragment(), 0);
        // Once the list is removed, a download count broadcast leaves downloading false.
        activity.getSupportFragmentManager().beginTransaction().remove(downloads).commitNow();
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("offline_broadcast_message").putExtra("message_download_count", 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(downloads.downloading);
    }
}
