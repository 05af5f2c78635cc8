/*
 * Tests that InitializeService, started when an OfflineContentFragment is added to an activity,
 * reconciles the library table with the content folders on disk. Helpers write folders the way a
 * download leaves them (general.json, embedded.json, a MediaParcel index and media files) and
 * insert matching library rows. The test runs the service, waits for it to stop, and checks each
 * row's status and cause, the ready flag, the initialised message and the removal of the temporary
 * folders. setUp clears the DatabaseHelper singleton and DownloadState before opening the
 * database, and tearDown closes the activity.
 */
package jp.co.ixnerex.cencplayerlib.offline.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import app.offline.DatabaseHelper;
import app.offline.DownloadState;
import app.offline.MediaParcel;
import app.params.ManifestLoader;
import jp.co.ixnerex.cencplayerlib.offline.core.OfflineContentFragment;
import jp.co.ixnerex.cencplayerlib.offline.core.OfflineContentHelper;
import jp.co.ixnerex.cencplayerlib.offline.core.OfflineMessageReceiver;

@RunWith(RobolectricTestRunner.class)
public class InitializeServiceTest {
    /**
     * Name of the temporary folder that the scan is expected to delete from both the cache folder
     * and the offline folder.
     */
    private static final String TEMP = ".TEMP_534E5EBB-840A-4349-A6F3-6CDA53D99D4D";
    private Application app;
    private SQLiteDatabase db;
    private String offlineDir;
    private ActivityController<FragmentActivity> screen;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Must come before getWritableDatabase so that db comes from a helper made for this test.
        DatabaseHelper.instance = null;
        DownloadState.ready = false;
        DownloadState.preservedIds.clear();
        db = DatabaseHelper.getInstance(app).getWritableDatabase();
        // Offline folder of storage index 0; each content folder is written under it by name.
        offlineDir = OfflineContentHelper.getOfflineDir(app, 0);
    }

    /** The screen closes, and its controller stops listening for offline messages. */
    @After
    public void tearDown() {
        if (null != screen) {
            screen.close();
        }
    }

    /** A content folder as a download leaves it: castles, pmparcel.json and the media files. */
    private void writeContent(String name, boolean stable, byte[] mpd, int segmentBytes) throws Exception {
        // Layout is <offline>/<name> with media beneath it; the name also serves as the stock id
        // and the title suffix.
        String dir = offlineDir + "/" + name;
        new File(dir + "/media").mkdirs();
        ManifestLoader castle = new ManifestLoader();
        // Minimal castle: one DASH source whose identity holds vendor v, the name as stock id and
        // revision 1, plus a title.
        castle.parse(new JSONObject()
                .put("media_sources", new JSONArray().put(new JSONObject()
                        .put("media_url", "http://127.0.0.1:8089/media/clip.mpd")
                        .put("media_type", "application/dash+xml")
                        .put("identity", new JSONObject().put("vendor_id", "v").put("stock_id", name).put("revision", "1"))))
                .put("metadata", new JSONObject().put("title", "Title " + name)).toString());
        castle.writeGeneral(dir + "/general.json");
        ManifestLoader.writeJson(castle.embedded, dir + "/embedded.json");
        MediaParcel parcel = new MediaParcel();
        // The parcel lists the two JSON files written above; stable is passed through, and the
        // partial folder is the only one given false.
        parcel.initialize(stable, new JSONArray().put("embedded.json").put("general.json"));
        parcel.save(dir);
        // A null mpd leaves the manifest out, which is how the broken folder is made.
        if (null != mpd) {
            write(dir + "/media/clip.mpd", mpd);
        }
        // One zeroed segment of segmentBytes; the partial folder holds 40 of its row's 100 bytes.
        write(dir + "/media/seg1.m4s", new byte[segmentBytes]);
    }

    private static void write(String path, byte[] bytes) throws Exception {
        // Parent folders are created first because callers pass paths several levels below folders
        // that don't exist yet.
        new File(path).getParentFile().mkdirs();
        FileOutputStream output = new FileOutputStream(path);
        output.write(bytes);
        output.close();
    }

    private long insert(String name, int status, long totalSize) {
        // Rows use v_ plus the name as universal name, the name as path and title, revision 1,
        // location 0, history 1 and an empty create_date.
        db.execSQL("insert into library(universal_name, revision, path, status, location, title, total_size, history, create_date) values(?, ?, ?, ?, 0, ?, ?, 1, '');",
                new Object[]{"v_" + name, "1", name, status, name, totalSize});
        // last_insert_rowid is read on the same database, so it returns the id of the row just
        // inserted.
        Cursor c = db.rawQuery("select last_insert_rowid();", new String[0]);
        c.moveToFirst();
        long id = c.getLong(0);
        c.close();
        return id;
    }

    private int[] statusAndCause(String name) {
        Cursor c = db.rawQuery("select status, cause from library where path=?", new String[]{name});
        // Returns null when no row has that path, which is how the deleted row is checked.
        int[] result = c.moveToFirst() ? new int[]{c.getInt(0), c.getInt(1)} : null;
        c.close();
        return result;
    }

    @Test
    public void startRescansTheLibraryFromDisk() throws Exception {
        byte[] mpd = "<MPD/>".getBytes();
        writeContent("done", true, mpd, 100);
        // done: stable files with a status-3 row, expected to stay at 3.
        insert("done", 3, 100);
        writeContent("partial", false, mpd, 40);
        insert("partial", 2, 100);
        // A work entry for the partial row lists its segment's source and a full size of 100
        // bytes, against the 40 bytes on disk; the row is expected to end at status 1.
        write(app.getCacheDir() + "/.WORK_69AC7762-D0DC-4DBE-83BF-91AFD2C3B283/0v_partial/downloadinfo.json",
                "[{\"src_url\":\"http://127.0.0.1:8089/media/seg1.m4s\",\"dst_path\":\"media/seg1.m4s\",\"size\":100}]".getBytes());
        // broken: stable but without a manifest, expected to end at status 4 with cause 2.
        writeContent("broken", true, null, 100);
        insert("broken", 3, 100);
        // found: a folder with no row, expected to be added with status 3.
        writeContent("found", true, mpd, 100);
        // gone: a row with no folder, expected to be deleted.
        insert("gone", 3, 100);
        // One-byte files inside the temporary folder, both in the cache and in the offline folder,
        // so both folders exist before the scan.
        write(app.getCacheDir() + "/" + TEMP + "/v_x/general.json", new byte[1]);
        write(offlineDir + "/" + TEMP + "/v_x/general.json", new byte[1]);

        final ArrayList<String> messages = new ArrayList<>();
        // The listener records the message key of each delivery, later searched for the
        // initialised message.
        OfflineMessageReceiver.create(app, null, new OfflineMessageReceiver.MessageListener() {
            @Override
            public void onMessage(Context context, Intent intent) {
                messages.add(intent.getStringExtra("message_broadcast"));
            }
        });

        // The offline controller starts the initialisation when its screen starts.
        screen = Robolectric.buildActivity(FragmentActivity.class).setup();
        FragmentActivity activity = screen.get();
        // commitNow runs the fragment's lifecycle at once, so the service request exists by the
        // time getNextStartedService is read.
        activity.getSupportFragmentManager().beginTransaction()
                .add(new OfflineContentFragment(), "OfflineContentFragment").commitNow();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(InitializeService.class.getName(), started.getComponent().getClassName());
        // Robolectric only records started services, so this one is built and started by hand.
        Robolectric.buildService(InitializeService.class, started).create().startCommand(0, 1);
        // Waits up to 30 s for the service to stop, then runs what it posted to the main looper.
        for (int i = 0; i < 300 && SmartForegroundService.isServiceRunning(InitializeService.class); i++) {
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(DownloadState.ready);
        assertTrue(messages.contains("message_service_initialized"));
        assertEquals(3, statusAndCause("done")[0]);
        assertEquals(1, statusAndCause("partial")[0]);
        assertEquals(4, statusAndCause("broken")[0]);
        assertEquals(2, statusAndCause("broken")[1]);
        assertEquals(3, statusAndCause("found")[0]);
        assertEquals(null, statusAndCause("gone"));
        assertFalse(new File(app.getCacheDir() + "/" + TEMP).exists());
        assertFalse(new File(offlineDir + "/" + TEMP).exists());
    }
}
