/*
 * Tests DetailActivity on one downloaded item, which is set up fresh before each test. Its folder
 * is copied from test resources into built-in storage, a library row and a licence row are written
 * straight into the database, and the activity is built for that row. Dialogs are found by
 * fragment tag after idling the main looper, and they are pressed through their AlertDialog
 * buttons. Moves go through MoveContentService: the tests start it by hand, then poll the static
 * DownloadState.moving map until the copy has begun and again until it has ended.
 */
package jp.co.ixnerex.cencplayerlib.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Date;
import java.util.function.BooleanSupplier;

import app.offline.DatabaseHelper;
import app.offline.DownloadState;
import app.offline.OfflineSetting;
import app.offline.OfflineUtil;
import app.offline2.OfflineDialogFragment;
import jp.co.ixnerex.cencplayerlib.offline.core.OfflineContentHelper;
import jp.co.ixnerex.cencplayerlib.offline.service.MoveContentService;
import jp.co.rapidplayer.R;
import standin.MessageBus;
import standin.SdCardContext;
import standin.StandInDrm;

/** J17: the detail screen of a downloaded item; moving it between built-in storage and the SD card. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SdCardContext.class, StandInDrm.class})
public class DetailActivityTest {
    // Serves at once as the universal name, the folder name and the resource folder name of the
    // item.
    private static final String NAME = "standin_detail";

    private Application app;
    private SQLiteDatabase db;
    // Row id of the library row written in setUp. It is passed to the activity and used in every
    // query.
    private int id;
    private DetailActivity activity;

    /** A downloaded item on built-in storage, as the download leaves it, with a licence without limit. */
    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Static state outlives a single test. Resetting the bus here, and the helper and moving
        // map below, keeps the previous test's values out.
        MessageBus.fresh();
        SdCardContext.insert(app.getPackageName());
        // Dropping the cached helper makes getInstance open the database of this test's
        // application.
        DatabaseHelper.instance = null;
        DownloadState.ready = true; // the library was initialised
        DownloadState.moving.clear();
        db = DatabaseHelper.getInstance(app).getWritableDatabase();
        OfflineUtil.makeDirectories(folder(0).getPath());
        OfflineUtil.copyDirectory(new File("src/test/resources/offline/" + NAME), folder(0).getPath());
        String now = OfflineUtil.formatTimestamp(new Date());
        // Status 3 with total and downloaded size both 6000 describes a finished download.
        // Location 0 is built-in storage, as the location assertions read it.
        db.execSQL("insert into library(universal_name, revision, path, status, location, title, total_size, downloaded_size, history, downloaded_date, create_date) values(?, '1', ?, 3, 0, 'Stand-in Detail', 6000, 6000, 1, ?, ?);",
                new Object[]{NAME, NAME, now, now});
        // last_insert_rowid depends on the connection, so it is read through the same db handle
        // that did the insert.
        Cursor cursor = db.rawQuery("select last_insert_rowid();", null);
        cursor.moveToFirst();
        id = cursor.getInt(0);
        cursor.close();
        // Long.MAX_VALUE seconds left is shown as the never-expire status.
        licence(Long.MAX_VALUE);
        // The clock check (J21) found the device's date and time right.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.pref_key_offline_require_date_and_time_settings), false).commit();
        // The activity is built only after all rows exist, because the screen reads them while it
        // is set up.
        activity = Robolectric.buildActivity(DetailActivity.class, new Intent(app, DetailActivity.class)
                .putExtra("extra_item_id", id).putExtra("extra_is_library_fragment", true)).setup().get();
    }

    // Writes the item's licence with the given playback seconds left. The expired test calls it
    // again after setUp and counts on replace into overwriting the earlier row.
    private void licence(long remainingSeconds) {
        String now = OfflineUtil.formatTimestamp(new Date());
        db.execSQL("replace into license(universal_name, revision, keyset_id, licensed_date, remaining_time, purchase_time, update_date) values(?, '1', '', ?, ?, ?, ?);",
                new Object[]{NAME, now, remainingSeconds, Long.MAX_VALUE, now});
    }

    private String text(int viewId) {
        return ((TextView) activity.findViewById(viewId)).getText().toString();
    }

    private OfflineDialogFragment dialog() {
        // Idles first, so a dialog fragment shown by a click has been committed. Returns null when
        // no dialog of that class is attached.
        shadowOf(Looper.getMainLooper()).idle();
        return (OfflineDialogFragment) activity.getSupportFragmentManager().findFragmentByTag(OfflineDialogFragment.class.getSimpleName());
    }

    private void press(int button) {
        ((AlertDialog) dialog().getDialog()).getButton(button).performClick();
        // Lets the button's handler, and anything it posts, run before the test looks again.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Reads where the database says the item is: 0 is built-in storage and 1 is the SD card in
    // these tests.
    private int location() {
        Cursor cursor = db.rawQuery("select location from library where _id=?", new String[]{String.valueOf(id)});
        cursor.moveToFirst();
        int location = cursor.getInt(0);
        cursor.close();
        return location;
    }

    private File folder(int location) {
        // The folder name is the same on either storage, so folder(0) and folder(1) are the two
        // places a move copies between.
        return new File(OfflineContentHelper.getOfflineDir(app, location) + "/" + NAME);
    }

    // The same menu item works in both directions: from built-in storage the item goes to the
    // card, and from the card it comes back.
    private void move(Runnable whileMoving) {
        shadowOf(activity).clickMenuItem(R.id.action_detail_move_to);
        runMove(whileMoving);
    }

    /** Runs the move service the screen started, as Android would; whileMoving runs once the copy began. */
    private void runMove(Runnable whileMoving) {
        // Robolectric only records started services, so the intent is taken here and the service
        // is run by hand.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MoveContentService.class.getName(), started.getComponent().getClassName());
        // While the move runs, the screen shows the dialog with callback id 115.
        assertEquals(115, dialog().callbackId);
        // The copy runs off the main thread, so the test polls for its progress.
        Robolectric.buildService(MoveContentService.class, started).create().startCommand(0, 1);
        // The item appears in DownloadState.moving once the copy has started. whileMoving then
        // runs, for example to cancel.
        waitFor(() -> DownloadState.moving.containsKey(id));
        whileMoving.run();
        // The item leaves the map when the move ends, whether it finished or was cancelled. The
        // final idle delivers the screen's update and toast.
        waitFor(() -> !DownloadState.moving.containsKey(id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Polls up to 1000 times with 5 ms sleeps, about five seconds, idling the main looper each
    // round so the worker's posts to it get run. The closing assertion fails the test if the
    // condition never became true.
    private static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being ignored.
                throw new AssertionError(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void showsMetadataPosterAndLicenceAndPlays() {
        // Apart from the title, none of these texts are in the rows setUp wrote, so they are read
        // from the copied item's files. Location and status come from the row and the licence.
        assertEquals("Stand-in Detail", text(R.id.item_title));
        assertEquals("Episode 1", text(R.id.item_subtitle));
        assertEquals("Stand-in", text(R.id.item_content_vendor));
        assertEquals("A short clip from the local stand-in.", text(R.id.item_content_description));
        assertEquals("0 min 30 s", text(R.id.item_running_time));
        assertEquals("2026-01-15", text(R.id.item_release_date));
        assertEquals(app.getString(R.string.offline_menu_builtin_storage_msg), text(R.id.item_location));
        assertEquals(app.getString(R.string.offline_status_never_expire), text(R.id.item_status));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.view_poster).getVisibility());
        // A width of 160 shows that the poster image was decoded from the item folder.
        assertEquals(160, ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.item_poster)).getDrawable()).getBitmap().getWidth());

        activity.findViewById(R.id.item_control).performClick();
        // The player's class name is compared against the same string resource the app uses.
        assertEquals(app.getString(R.string.player_activity), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** Without playback time left, Play opens the licence retake page of the content. */
    @Test
    public void expiredLicenceOpensTheRetakePage() {
        // Zero seconds left replaces the unlimited licence before Play is pressed.
        licence(0);
        activity.findViewById(R.id.item_control).performClick();

        // The retake page is opened through an app-scheme URI that carries the page address, and
        // the detail screen closes itself.
        assertEquals("jp.co.rapidplayer:browse:http://127.0.0.1:8089/offline/retake.html", shadowOf(app).getNextStartedActivity().getDataString());
        assertTrue(activity.isFinishing());
    }

    /**
     * Without a licence, Play asks the licence server for one only while the licence URL has not
     * expired (as the download does); past it, the acquisition fails and no request is made.
     */
    @Test
    public void pastLicenceUrlExpiryAsksTheServerNothing() throws Exception {
        // Port 0 lets the system pick a free port. A connection from the app would wait in this
        // socket's backlog until accept.
        try (ServerSocket licenceServer = new ServerSocket(0)) {
            File embedded = new File(folder(0), "embedded.json");
            JSONObject castle = new JSONObject(new String(Files.readAllBytes(embedded.toPath()), "UTF-8"));
            // The licence URL is pointed at that socket but dated as already expired.
            castle.getJSONArray("media_sources").getJSONObject(0)
                    .put("license_url", "http://127.0.0.1:" + licenceServer.getLocalPort() + "/license")
                    .put("license_url_expires_at", "2020-01-01T00:00:00Z");
            Files.write(embedded.toPath(), castle.toString().getBytes("UTF-8"));
            // The content announces Widevine, so the device would make a key request.
            Files.copy(new File("stubs/www/media/dash/drm.mpd").toPath(), new File(folder(0), "media/clip.mpd").toPath(), StandardCopyOption.REPLACE_EXISTING);
            // With no licence row left, Play must try to acquire a licence.
            db.execSQL("delete from license;");
            app.getSharedPreferences(OfflineSetting.PREFERENCES_NAME, 0).edit().putBoolean(OfflineSetting.NET_3G.key, true).commit();
            // Clears any error left over from earlier work, so the message checked below comes
            // from this attempt.
            DownloadState.clearLastError();

            activity.findViewById(R.id.item_control).performClick();
            // Waits until the dialog exists and has stopped loading. dialog() idles the looper on
            // each poll.
            waitFor(() -> dialog() != null && !dialog().loading);

            assertEquals(app.getString(R.string.offline_status_acquisition_failure), dialog().message);
            // accept either returns a queued connection, which fails the test, or times out after
            // 500 ms, which shows that no request came.
            licenceServer.setSoTimeout(500);
            try {
                licenceServer.accept().close();
                throw new AssertionError("the licence server was asked");
            } catch (SocketTimeoutException expected) {
                // no request
            }
        }
    }

    @Test
    public void deleteAsksThenRemovesTheContentAndCloses() {
        shadowOf(activity).clickMenuItem(R.id.action_detail_delete);
        // The delete confirmation carries callback id 109.
        assertEquals(109, dialog().callbackId);
        press(AlertDialog.BUTTON_POSITIVE);

        // The positive button removes the folder and finishes the screen.
        assertFalse(folder(0).exists());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void movesToTheSdCardAndBack() {
        // Nothing happens during the copy, so the move runs to its end.
        move(() -> { });
        assertEquals(1, location());
        assertTrue(new File(folder(1), "media/seg-1.m4s").isFile());
        assertFalse(folder(0).exists());
        assertEquals(app.getString(R.string.offline_menu_sd_card), text(R.id.item_location));
        // The toast names the item by its title.
        assertEquals("Stand-in Detail was moved.", ShadowToast.getTextOfLatestToast());
        // No dialog is left once the move has ended.
        assertNull(dialog());

        move(() -> { });
        assertEquals(0, location());
        assertTrue(new File(folder(0), "media/seg-1.m4s").isFile());
        assertFalse(folder(1).exists());
        assertEquals(app.getString(R.string.offline_menu_builtin_storage_msg), text(R.id.item_location));
    }

    @Test
    public void cancellingAMoveLeavesTheContentWhereItWas() {
        // Negative on the move dialog, pressed after the copy has begun, cancels it.
        move(() -> press(AlertDialog.BUTTON_NEGATIVE));

        // After a cancel the row still says built-in storage, the source files are all there and
        // no folder is left on the card.
        assertEquals(0, location());
        assertTrue(new File(folder(0), "media/seg-1.m4s").isFile());
        assertFalse(folder(1).exists());
        assertEquals("Moving Stand-in Detail was canceled.", ShadowToast.getTextOfLatestToast());
        assertNull(dialog());
    }

    /** Space that the waiting downloads to the card still need is not free for the move. */
    @Test
    public void tooLittleSpaceOnTheCardShowsTheWarning() {
        // A waiting download (status 1) to the card (location 1) whose size equals all the usable
        // space on the card leaves none for this item.
        db.execSQL("insert into library(universal_name, path, status, location, total_size) values('w', 'w', 1, 1, ?);",
                new Object[]{new File(OfflineContentHelper.findStorageRoot(app, 1)).getUsableSpace()});
        shadowOf(activity).clickMenuItem(R.id.action_detail_move_to);

        assertEquals(app.getString(R.string.offline_message_out_of_disk_space), dialog().message);
        // The warning stands in place of the move: no service is started.
        assertNull(shadowOf(app).getNextStartedService());
    }

    /** A file over 2 GB asks before it goes to a FAT card; continuing moves it. */
    @Test
    public void fileOverTheFatLimitAsksFirst() throws Exception {
        // Sets the length to 2147483648 bytes, which is exactly 2^31 bytes, or 2 GiB.
        RandomAccessFile big = new RandomAccessFile(new File(folder(0), "media/big.m4s"), "rw");
        big.setLength(2147483648L);
        big.close();
        shadowOf(activity).clickMenuItem(R.id.action_detail_move_to);
        // Callback id 114 is the question. Nothing moves until it is answered.
        assertEquals(114, dialog().callbackId);
        assertNull(shadowOf(app).getNextStartedService());

        press(AlertDialog.BUTTON_POSITIVE);
        // Continuing starts the move service.
        assertEquals(MoveContentService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    /** A folder of the same name already on the card is refused, and the move leaves it alone. */
    @Test
    public void folderAlreadyOnTheCardIsKept() throws Exception {
        // A file already in the folder of the same name on the card. The move must leave it alone.
        File kept = new File(folder(1), "kept.json");
        kept.getParentFile().mkdirs();
        kept.createNewFile();
        shadowOf(activity).clickMenuItem(R.id.action_detail_move_to);
        assertEquals(app.getString(R.string.offline_dialog_already_exists_message), dialog().message);

        // Calls the move directly, past the warning, so the service itself meets the existing
        // folder.
        activity.startMoveContent();
        runMove(() -> { });
        // The move ends in a system error. The card's file, the source files and the row's
        // location all stay as they were.
        assertTrue(dialog().message.startsWith(app.getString(R.string.offline_message_system_error)));
        assertTrue(kept.isFile());
        assertTrue(new File(folder(0), "media/seg-1.m4s").isFile());
        assertEquals(0, location());
    }
}
