package jp.co.ixnerex.cencplayerlib.offline.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.json.JSONObject;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.offline.DatabaseHelper;
import app.offline.DownloadNetwork;
import app.offline.DownloadState;
import app.offline.LicenseUriParser;
import app.offline.MediaParcel;
import app.offline.OfflineLicenseUtils;
import app.offline.OfflineUtil;
import app.offline2.OfflineDialogFragment;
import app.params.AppParams;
import jp.co.ixnerex.cencplayerlib.offline.core.OfflineContentFragment;
import jp.co.ixnerex.cencplayerlib.offline.core.OfflineContentHelper;
import jp.co.rapidplayer.R;
import standin.LocalServer;
import standin.MessageBus;

/** J13: an offline link's content downloaded from the local stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OfflineDownloadTest {
    /**
     * Prefix of a link whose default_urls parameter is a URL-encoded JSON array holding one
     * string; callers append a file name and the closing %22%5D, the encoded quote and bracket.
     */
    private static final String CASTLE = "fancy://127.0.0.1/castle/?default_urls=%5B%22http://127.0.0.1:8089/offline/";

    private Application app;
    /**
     * Keys seen on offline_broadcast_message, in arrival order: the value of message_broadcast, or
     * the key itself for any other extra.
     */
    private final List<String> messages = new ArrayList<>();
    /** The download notification's texts as they changed. */
    private final List<String> notifications = new ArrayList<>();
    /**
     * Live service controllers by class name: runUntil adds one when a service is started and
     * removes it once the service stops itself, so an empty map means no service is running.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        // Serves stubs/www, whose offline folder holds the castle files and whose media/dash
        // folder holds the segments compared below.
        LocalServer.start(new File("stubs/www"));
        app = RuntimeEnvironment.getApplication();
        MessageBus.fresh();
        DatabaseHelper.instance = null;
        DownloadState.ready = false;
        DownloadState.stopRequested = false;
        DownloadState.startFlags.clear();
        DownloadState.messages.clear();
        DownloadState.clearLastError();
        DownloadService.runningIds.clear();
        // Wi-Fi by default, so downloads aren't held back waiting for it.
        network(ConnectivityManager.TYPE_WIFI);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                for (String key : intent.getExtras().keySet()) {
                    messages.add(key.equals("message_broadcast") ? intent.getStringExtra(key) : key);
                }
            }
        }, new IntentFilter("offline_broadcast_message"));
        // Each test starts only after initialisation has finished and every service it started has
        // stopped.
        InitializeService.startIfNotRunning(app, InitializeService.START_MODE.ACTION_NORMAL);
        runUntil(() -> DownloadState.ready && services.isEmpty());
    }

    private void network(int type) {
        // Replaces the active network with a connected one of the given type.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Prepares the link's content as OfflineContentFragment.startPrepareDownload asks for it. */
    private void download(String castle) throws Exception {
        // The file name becomes the rest of the array's single string before the array is closed;
        // the parsed parameters go to PrepareDownloadService as extra_app_parameters.
        AppParams params = LicenseUriParser.parse(Uri.parse(CASTLE + castle + "%22%5D"));
        params.openMode = "offline";
        app.startService(new Intent(app, PrepareDownloadService.class).putExtra("extra_app_parameters", params));
    }

    /** Runs the main looper and the services the app starts, as Android would, until done holds (60 s at most). */
    private void runUntil(BooleanSupplier done) {
        // A 60 s deadline; the loop also ends as soon as done holds, and it returns either way,
        // leaving the caller's asserts to decide.
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // Appends the notification text only when it differs from the last one recorded, so
            // each change is kept once.
            if (notifications.isEmpty() || !notifications.get(notifications.size() - 1).equals(notificationText())) {
                notifications.add(notificationText());
            }
            shadowOf(Looper.getMainLooper()).idle();
            // Drains every pending start request; a service already built gets the new intent on
            // its existing controller, so it isn't created twice.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                String name = intent.getComponent().getClassName();
                if (!services.containsKey(name)) {
                    try {
                        // The service class is found by the intent's component name, and a name
                        // that doesn't resolve fails the test.
                        services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create());
                    } catch (ClassNotFoundException e) {
                        throw new AssertionError(e);
                    }
                }
                services.get(name).withIntent(intent).startCommand(0, 1);
            }
            // Iterates over a copy of the keys because entries are removed inside the loop.
            for (String name : new ArrayList<>(services.keySet())) {
                if (shadowOf(services.get(name).get()).isStoppedBySelf()) {
                    // A service that stopped itself is destroyed and dropped, so a later start
                    // builds it afresh.
                    services.remove(name).destroy();
                }
            }
            try {
                // A short pause between rounds lets work on other threads move on.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private int status(String universalName) {
        // order by _id desc picks the newest row when a name has more than one row; -1 means there
        // is no row.
        Cursor cursor = DatabaseHelper.getInstance(app).getWritableDatabase().rawQuery(
                "select status from library where universal_name=? order by _id desc", new String[]{universalName});
        int status = cursor.moveToFirst() ? cursor.getInt(0) : -1;
        cursor.close();
        return status;
    }

    private String notificationText() {
        List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // Text of the first posted notification, or an empty string when none is posted.
        return all.isEmpty() ? "" : String.valueOf(all.get(0).extras.getCharSequence(NotificationCompat.EXTRA_TEXT));
    }

    private String folder(String name) {
        // Content folder for a universal name under the offline folder of storage index 0.
        return OfflineContentHelper.getOfflineDir(app, 0) + "/" + name;
    }

    @Test
    public void castleLinkDownloadsIntoTheOfflineFolderAndTheLicenceFails() throws Exception {
        download("castle.json");
        String completed = app.getString(R.string.offline_message_foreground_download_service_text_completed);
        // Waits for the completed notification text and for every service to stop.
        runUntil(() -> completed.equals(notificationText()) && services.isEmpty());

        assertEquals(3, status("standin_castle"));
        assertEquals(completed, notificationText());
        // The progressing text must have been shown at some point on the way to completion.
        assertTrue(notifications.toString(), notifications.contains(app.getString(R.string.offline_message_foreground_download_service_text_progressing)));
        // indexOf gives the first occurrence, so these two checks compare where each key first
        // appeared.
        assertTrue(messages.toString(), messages.indexOf("message_to_download_page") < messages.indexOf("message_download_progress"));
        assertTrue(messages.toString(), messages.indexOf("message_download_progress") < messages.indexOf("message_download_done"));
        MediaParcel parcel = new MediaParcel();
        assertTrue(parcel.load(folder("standin_castle")));
        // A finished download leaves a stable parcel carrying the castle's title.
        assertTrue(parcel.isStable());
        assertEquals("Stand-in Castle", parcel.getMetadataString("title"));
        for (String file : new String[]{"general.json", "embedded.json", "images/thumb.png", "media/clip.mpd", "media/init.m4s", "media/seg-3.m4s"}) {
            assertTrue(file, new File(folder("standin_castle"), file).isFile());
        }
        // Segment 2 is compared by length with the served file under media/dash.
        assertEquals(new File("stubs/www/media/dash/seg-2.m4s").length(), new File(folder("standin_castle"), "media/seg-2.m4s").length());
        // The licence request fails against the local server, leaving an empty keyset id and zero
        // remaining time in the row.
        Cursor licence = DatabaseHelper.getInstance(app).getWritableDatabase().rawQuery(
                "select keyset_id, remaining_time from license where universal_name='standin_castle'", null);
        assertTrue(licence.moveToFirst());
        assertEquals("", licence.getString(0));
        assertEquals(0L, licence.getLong(1));
        licence.close();

        // The same link again offers to play what is there.
        download("castle.json");
        runUntil(() -> messages.contains("message_confirm_play"));
        assertTrue(messages.toString(), messages.contains("message_confirm_play"));
    }

    /**
     * The link as the home screen hands it on ("offline_part" with app_params) reaches the offline
     * controller, which prepares the download; the same link again offers to play it.
     */
    @Test
    public void linkHandedToTheControllerIsDownloaded() throws Exception {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class).setup();
        AppCompatActivity home = controller.get();
        home.getSupportFragmentManager().beginTransaction().add(new OfflineContentFragment(), "OfflineContentFragment").commitNow();
        AppParams params = LicenseUriParser.parse(Uri.parse(CASTLE + "castle.json%22%5D"));
        params.openMode = "offline";
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("offline_part").putExtra("app_params", params));
        runUntil(() -> 3 == status("standin_castle") && services.isEmpty());
        assertEquals(3, status("standin_castle"));

        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("offline_part").putExtra("app_params", params));
        runUntil(() -> messages.contains("message_confirm_play"));
        // Idles once more so the dialog opened in answer to the message is in place before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        OfflineDialogFragment dialog = (OfflineDialogFragment) ((OfflineContentFragment) home.getSupportFragmentManager()
                .findFragmentByTag("OfflineContentFragment")).dialogController.dialog;
        assertEquals(101, dialog.callbackId);
        // Closes the activity so its fragment no longer receives offline_part in later tests.
        controller.pause().stop().destroy();
    }

    /**
     * A link that comes while the library initialises again (pull to refresh) waits for the
     * initialised message without holding the screen, then is downloaded.
     */
    @Test
    public void linkDuringRescanWaitsWithoutHoldingTheScreen() throws Exception {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class).setup();
        OfflineContentFragment offline = new OfflineContentFragment();
        controller.get().getSupportFragmentManager().beginTransaction().add(offline, "OfflineContentFragment").commitNow();
        // refresh starts the rescan, and the thread below sets ready only after 5 s, so a screen
        // that blocked until then would take at least that long.
        offline.refresh();
        new Thread(() -> {
            // the rescan's end, should the screen wait for it
            OfflineUtil.sleep(5000);
            DownloadState.ready = true;
        }).start();
        AppParams params = LicenseUriParser.parse(Uri.parse(CASTLE + "free.json%22%5D"));
        params.openMode = "offline";
        // The broadcast and one idle must return within 3 s, well before that thread sets ready.
        long start = System.currentTimeMillis();
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("offline_part").putExtra("app_params", params));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(System.currentTimeMillis() - start < 3000);
        runUntil(() -> 3 == status("standin_free") && services.isEmpty());
        assertEquals(3, status("standin_free"));
        controller.pause().stop().destroy();
    }

    /** Content without a licence URL is recorded with a licence without limit. */
    @Test
    public void contentWithoutLicenceUrlIsPlayableWithoutLimit() throws Exception {
        download("free.json");
        runUntil(() -> 3 == status("standin_free") && services.isEmpty());

        assertEquals(3, status("standin_free"));
        // Long.MAX_VALUE is the playback time left that the test takes as unlimited.
        assertEquals(Long.MAX_VALUE, OfflineLicenseUtils.getPlaybackTimeLeft(app, "standin_free", "1"));
    }

    /** A manifest the stand-in doesn't have fails the row with the transforming API's error. */
    @Test
    public void missingManifestFailsWithItsMessage() throws Exception {
        download("missing.json");
        // Waits for the system error message before checking that the row failed with status 4.
        runUntil(() -> messages.contains("message_system_error"));

        assertEquals(4, status("standin_missing"));
        // The last error must contain the transforming-API error string and is also shown as the
        // failure message.
        assertTrue(DownloadState.getLastError(), DownloadState.getLastError().contains(app.getString(R.string.offline_error_manifest_transforming_api)));
    }

    /**
     * Without Wi-Fi and with mobile data not allowed the prepared row waits with the no-Wi-Fi
     * message, a network change stops nothing more; on Wi-Fi it goes on from its partial files.
     */
    @Test
    public void waitsForWifiThenResumesFromPartialFiles() throws Exception {
        AppParams params = LicenseUriParser.parse(Uri.parse(CASTLE + "castle.json%22%5D"));
        params.openMode = "offline";
        // Preparation runs on this thread, so the row is at status 1 before any download service
        // starts.
        new PrepareDownloadRunnable(app, params).run();
        assertEquals(1, status("standin_castle"));
        // 700 zero bytes act as the already downloaded start of segment 1; resuming must keep them
        // and add the rest.
        byte[] partial = new byte[700];
        FileOutputStream output = new FileOutputStream(folder("standin_castle") + "/media/seg-1.m4s");
        output.write(partial);
        output.close();

        // Mobile data only: the row stays at status 1 and DownloadState.messages holds the
        // no-Wi-Fi details text.
        network(ConnectivityManager.TYPE_MOBILE);
        runUntil(() -> messages.contains("message_download_no_wifi"));
        assertEquals(1, status("standin_castle"));
        assertTrue(DownloadState.messages.containsValue(app.getString(R.string.offline_message_no_wifi_show_details)));
        // A connectivity change while the row waits must set the stop request.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(DownloadState.stopRequested);

        network(ConnectivityManager.TYPE_WIFI);
        runUntil(() -> 3 == status("standin_castle") && services.isEmpty());
        assertEquals(3, status("standin_castle"));
        byte[] original = Files.readAllBytes(Paths.get("stubs/www/media/dash/seg-1.m4s"));
        byte[] resumed = Files.readAllBytes(Paths.get(folder("standin_castle"), "media/seg-1.m4s"));
        // The first 700 bytes stay as written and the rest equals the served file from byte 700
        // on, so the download went on from the partial file instead of starting over.
        assertArrayEquals(partial, Arrays.copyOf(resumed, partial.length));
        assertArrayEquals(Arrays.copyOfRange(original, partial.length, original.length), Arrays.copyOfRange(resumed, partial.length, resumed.length));
    }

    /**
     * A partial segment resumed from a host that ignores the Range header (200, whole body) is
     * written again from its start, and the progress counts the bytes the file holds.
     */
    @Test
    public void resumeFromAHostWithoutRangesRestartsTheSegment() throws Exception {
        byte[] original = Files.readAllBytes(Paths.get("stubs/www/media/dash/seg-1.m4s"));
        // Port 0 lets the OS pick a free port; the handler answers every request with 200 and the
        // whole segment, whatever Range header it gets.
        HttpServer host = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        host.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, original.length);
            OutputStream body = exchange.getResponseBody();
            body.write(original);
            body.close();
        });
        host.start();
        String work = app.getCacheDir() + "/work";
        String content = app.getCacheDir() + "/content";
        new File(work).mkdirs();
        new File(content, "media").mkdirs();
        // downloadinfo.json lists the single segment with its source on this host, its path under
        // the content folder and its full size.
        Files.write(Paths.get(work, "downloadinfo.json"), ("[{\"src_url\": \"http://127.0.0.1:" + host.getAddress().getPort()
                + "/seg-1.m4s\", \"dst_path\": \"media/seg-1.m4s\", \"size\": " + original.length + "}]").getBytes());
        File segment = new File(content, "media/seg-1.m4s");
        // The first 700 bytes are already on disk, so resuming starts from byte 700.
        Files.write(segment.toPath(), Arrays.copyOf(original, 700));
        DownloadRunnable.CursorData data = new DownloadRunnable.CursorData();
        // The total size is the one segment's full length.
        data.totalSize = original.length;
        List<String> progress = new ArrayList<>();
        // Each report pairs the downloaded count with the file's length at that moment, and the
        // loop below requires the two to be equal.
        DownloadNetwork.ProgressListener listener = (id, downloaded, total) -> progress.add(downloaded + " of " + segment.length());
        DownloadNetwork.progressListeners.add(listener);
        try {
            // downloadSegments reads the list from the work folder and writes into the content
            // folder; the service passed in is only built, not created.
            assertTrue(new DownloadRunnable(Robolectric.buildService(DownloadService.class).get(), data).downloadSegments(content, work));
        } finally {
            // Removed in finally because progressListeners is static and the listener would
            // otherwise stay for later tests.
            DownloadNetwork.progressListeners.remove(listener);
            host.stop(0);
        }

        // The whole file must equal the served body, so the 700 old bytes were overwritten rather
        // than appended to.
        assertArrayEquals(original, Files.readAllBytes(segment.toPath()));
        assertFalse(progress.isEmpty());
        for (String step : progress) {
            assertEquals(progress.toString(), step.split(" of ")[1], step.split(" of ")[0]);
        }
    }

    /** A relocation must stay inside the media folder. */
    @Test
    public void relocationOutsideTheMediaFolderIsRefused() throws Exception {
        // Calls parseRelocations directly with a hand-set temp folder and manifest.
        PrepareDownloadRunnable prepare = new PrepareDownloadRunnable(app, new AppParams());
        prepare.tempDir = app.getCacheDir() + "/t";
        prepare.manifest = new JSONObject("{\"relocations\": [{\"src\": \"http://127.0.0.1:8089/a\", \"dest\": \"v/a.m4s\"}]}");
        assertTrue(prepare.parseRelocations());
        // A dest inside the media folder is prefixed with media/, so v/a.m4s becomes
        // media/v/a.m4s.
        assertEquals("media/v/a.m4s", prepare.downloadSizes.keySet().iterator().next().dstPath);

        prepare.manifest = new JSONObject("{\"relocations\": [{\"src\": \"http://127.0.0.1:8089/a\", \"dest\": \"v/../../a\"}]}");
        // v/../../a climbs out of the media folder, so parseRelocations returns false.
        assertFalse(prepare.parseRelocations());
    }

    /** The content must fit beside what the waiting downloads still need. */
    @Test
    public void contentBeyondTheFreeSpaceFails() throws Exception {
        // A waiting row at status 1 whose total size equals the usable space leaves no room for
        // the castle.
        DatabaseHelper.getInstance(app).getWritableDatabase().execSQL(
                "insert into library(universal_name, path, status, location, total_size) values('w', 'w', 1, 0, ?);",
                new Object[]{new File(app.getExternalFilesDir(null).getPath()).getUsableSpace()});
        download("castle.json");
        runUntil(() -> messages.contains("message_error_out_of_disk_space"));

        assertEquals(4, status("standin_castle"));
    }

    /** The device's storage with a removable card (whose file system the host's mounts don't name, as on a FAT card). */
    @Implements(className = "android.app.ContextImpl")
    public static class ShadowCardContext extends ShadowContextImpl {
        @Implementation
        protected File[] getExternalFilesDirs(String type) {
            // The card folder is made beside the primary external files folder and reported as
            // removable and mounted.
            File card = new File(getExternalFilesDir(type).getParentFile(), "card");
            card.mkdirs();
            ShadowEnvironment.setExternalStorageRemovable(card, true);
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            // Index 0 is the usual external files folder and index 1 the card.
            return new File[]{getExternalFilesDir(type), card};
        }
    }

    /** On a FAT card a file over 4 GiB fails the row, one over 2 GiB makes it wait for the user's decision. */
    @Test
    @Config(shadows = ShadowCardContext.class)
    public void fatCardLimits() {
        PrepareDownloadRunnable prepare = new PrepareDownloadRunnable(app, new AppParams());
        // Location 1 is the card, the second folder the shadow returns.
        prepare.location = "1";
        prepare.libraryId = 7;
        // The row is inserted without a status, which the test reads back as 0.
        DatabaseHelper.getInstance(app).getWritableDatabase().execSQL("insert into library(_id, universal_name) values(7, 'big');");

        // Over 2 GiB alone: the check returns false, but the row stays at status 0.
        prepare.exceeds2GbLimit = true;
        assertFalse(prepare.checkFileSizeLimit());
        assertEquals(0, status("big"));
        // Also over 4 GiB: the check returns false and the row is set to status 4.
        prepare.exceeds4GbLimit = true;
        assertFalse(prepare.checkFileSizeLimit());
        assertEquals(4, status("big"));
        prepare.location = "0";
        // With location 0, the primary folder, the check passes even with both flags set.
        assertTrue(prepare.checkFileSizeLimit());
    }
}
