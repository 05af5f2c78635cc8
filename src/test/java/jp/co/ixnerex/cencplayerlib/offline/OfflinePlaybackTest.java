/*
 * Runs playback, licence retake and the date/time gate of offline content end to end, against a
 * local HTTP server for stubs/www and registered decoders. Each test first lays out a downloaded
 * item with downloaded(): files in the built-in offline folder plus the license and library rows a
 * download writes. Time is driven by run(), which idles the main looper, sleeps real time for
 * background threads and advances Robolectric's clock by the same step. Results are read back from
 * the database, the saved castle files and local broadcasts.
 */
package jp.co.ixnerex.cencplayerlib.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.exoplayer2.Player;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.offline.DatabaseHelper;
import app.offline.DownloadState;
import app.offline.LicenseUriParser;
import app.offline.MediaParcel;
import app.offline.OfflineLicenseUtils;
import app.params.ManifestLoader;
import app.playback.PlaybackFragment;
import jp.co.ixnerex.cencplayerlib.offline.core.OfflineContentHelper;
import jp.co.ixnerex.cencplayerlib.offline.core.OfflineDateTimeCheckRunnable;
import jp.co.ixnerex.cencplayerlib.offline.service.RetakeLicenseService;
import jp.co.rapidplayer.R;
import standin.LocalServer;
import standin.StandInDecoders;

/** J19 offline playback, J20 licence retake and J21 the date/time gate, on content as a download leaves it. */
@RunWith(RobolectricTestRunner.class)
public class OfflinePlaybackTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Serves stubs/www over HTTP for the castle and licence requests made below.
        LocalServer.start(new File("stubs/www"));
        StandInDecoders.register();
        // Forces a fresh database helper for this test's application.
        DatabaseHelper.instance = null;
        // One passing date/time check up front, so Play is not held back unless a test turns the
        // gate on again.
        new OfflineDateTimeCheckRunnable(app).run();
    }

    /** A castle of stubs/www/offline downloaded: the folder and the rows a download leaves (licence failed, no licence URL: unlimited). */
    private int downloaded(String castleFile) throws Exception {
        // The castle gives the universal name, the title, the media sources and the embedded part
        // written out below.
        ManifestLoader castle = new ManifestLoader();
        castle.parse(ManifestLoader.readFile("stubs/www/offline/" + castleFile));
        // Uses built-in storage (location 0), with a folder named after the universal name.
        String dir = OfflineContentHelper.getOfflineDir(app, 0) + "/" + castle.universalName;
        new File(dir, "media").mkdirs();
        // Every DASH media file is copied, so the item plays from local files, clip.mpd among
        // them.
        for (File file : new File("stubs/www/media/dash").listFiles()) {
            Files.copy(file.toPath(), new File(dir, "media/" + file.getName()).toPath());
        }
        castle.writeGeneral(dir + "/general.json");
        ManifestLoader.writeJson(castle.embedded, dir + "/embedded.json");
        MediaParcel parcel = new MediaParcel();
        // The parcel lists the castle files in order. The retake test later expects renewed.json
        // ahead of these two.
        parcel.initialize(true, new JSONArray().put("embedded.json").put("general.json"));
        parcel.save(dir);
        // licensed_date is empty when the castle names a licence URL and a fixed past time
        // otherwise. update_date is that same past time, which the retake test checks has changed.
        DatabaseHelper.getInstance(app).getWritableDatabase().execSQL("insert into license(universal_name, revision, licensed_date, remaining_time, purchase_time, update_date) values(?, '1', ?, ?, ?, '2020-01-01 00:00:00.000 +0000');",
                new Object[]{castle.universalName, castle.mediaSources.getJSONObject(0).has("license_url") ? "" : "2020-01-01 00:00:00.000 +0000", Long.MAX_VALUE, Long.MAX_VALUE});
        DatabaseHelper.getInstance(app).getWritableDatabase().execSQL("insert into library(universal_name, revision, path, status, title) values(?, '1', ?, 3, ?);",
                new Object[]{castle.universalName, castle.universalName, castle.title});
        // The highest id is the row just inserted, because each test starts with a fresh database.
        return (int) query("select max(_id) from library;")[0];
    }

    /**
     * Returns the first row's columns as longs. Callers only query results of one row.
     */
    private long[] query(String sql, String... args) {
        Cursor cursor = DatabaseHelper.getInstance(app).getWritableDatabase().rawQuery(sql, args);
        cursor.moveToFirst();
        long[] row = new long[cursor.getColumnCount()];
        for (int i = 0; i < row.length; i++) {
            row[i] = cursor.getLong(i);
        }
        cursor.close();
        return row;
    }

    /** Runs the main looper with the clock going for ms. */
    private static void run(long ms) throws Exception {
        // Runs in steps of 50 ms, so run(300) is six rounds: the clock moves 300 ms and 300 ms of
        // real time pass.
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            ShadowSystemClock.advanceBy(Duration.ofMillis(50));
        }
    }

    /** Starts the player the app asks for and waits until it plays. */
    private ActivityController<PlayerActivity> startedPlayer() throws Exception {
        // The intent comes from the activity that startPlayback or the detail screen started.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        // Waits up to 100 rounds of 100 ms for the player to be playing.
        for (int i = 0; i < 100 && !player(controller).isPlaying(); i++) {
            run(100);
        }
        assertTrue(player(controller).isPlaying());
        return controller;
    }

    /** The activity's player, once the update check's answer has built it. */
    private static Player player(ActivityController<PlayerActivity> controller) throws Exception {
        PlaybackFragment fragment = controller.get().playerFragment;
        // The holder and its player only appear after an asynchronous step, so both are polled
        // for.
        for (int i = 0; i < 100 && (fragment.playerHolder == null || fragment.playerHolder.player == null); i++) {
            run(100);
        }
        return fragment.playerHolder.player;
    }

    /** J19: the content plays from its files; leaving saves the position that the next play starts at; leaving near the end starts over. */
    @Test
    public void playsFromItsFilesAndResumesWhereItWasLeft() throws Exception {
        int id = downloaded("free.json");
        Activity library = Robolectric.buildActivity(Activity.class).setup().get();
        OfflineContentHelper.startPlayback(library, id);
        ActivityController<PlayerActivity> first = startedPlayer();
        // The media item must be the local clip.mpd file URI.
        assertEquals(new File(OfflineContentHelper.getOfflineDir(app, 0), "standin_free/media/clip.mpd").toURI().toString(),
                player(first).getCurrentMediaItem().localConfiguration.uri.toString());
        // Seeks 12 s into the 30 s clip and lets it play briefly before leaving.
        player(first).seekTo(12000);
        run(300);
        first.pause().stop().destroy();
        long[] saved = query("select start_position, duration from library where _id=?;", String.valueOf(id));
        // The saved position is at least the seek point and less than 3 s past it, which leaves
        // room for playback during run(300).
        assertTrue(String.valueOf(saved[0]), 12000 <= saved[0] && saved[0] < 15000);
        assertEquals(30000, saved[1]);

        OfflineContentHelper.startPlayback(library, id);
        ActivityController<PlayerActivity> again = startedPlayer();
        // The second play starts no earlier than the saved position.
        assertTrue(String.valueOf(player(again).getCurrentPosition()), player(again).getCurrentPosition() >= saved[0]);
        // 27 s is 3 s before the 30 s end. Leaving there resets the saved position to 0.
        player(again).seekTo(27000);
        run(300);
        again.pause().stop().destroy();
        assertEquals(0, query("select start_position from library where _id=?;", String.valueOf(id))[0]);
    }

    /**
     * J20: a "/license/" link renews the licence of the content it names: renewed.json goes first in
     * its castles, the licence is asked for again (the stand-in refuses, so it stays failed) and the
     * retake ends with its message.
     */
    @Test
    public void licenceLinkRetakesTheLicenceOfItsContent() throws Exception {
        downloaded("castle.json");
        List<String> messages = new ArrayList<>();
        // Collects every message broadcast locally under offline_broadcast_message, including the
        // retake's done message.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                messages.add(intent.getStringExtra("message_broadcast"));
            }
        }, new IntentFilter("offline_broadcast_message"));
        DownloadState.ready = true;
        // A connected Wi-Fi network, so the service finds a connection to retake over.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // default_urls is a URL-encoded JSON array holding one castle URL on the local server.
        RetakeLicenseService.start(app, LicenseUriParser.parse(Uri.parse("fancy://127.0.0.1/license/?default_urls=%5B%22http://127.0.0.1:8089/offline/license.json%22%5D")));
        Intent intent = shadowOf(app).getNextStartedService();
        // Robolectric does not run started services, so the recorded intent is run by hand.
        Robolectric.buildService(RetakeLicenseService.class, intent).create().startCommand(0, 1);
        // Waits up to 200 rounds of 50 ms.
        for (int i = 0; i < 200 && !messages.contains("message_retake_license_done"); i++) {
            run(50);
        }
        assertTrue(messages.toString(), messages.contains("message_retake_license_done"));

        String dir = OfflineContentHelper.getOfflineDir(app, 0) + "/standin_castle";
        MediaParcel parcel = new MediaParcel();
        parcel.load(dir);
        // renewed.json comes first in the castle list, ahead of the two files downloaded() wrote.
        assertEquals("[\"renewed.json\",\"embedded.json\",\"general.json\"]", parcel.rootJson.getJSONArray("castles").toString());
        JSONObject renewed = new JSONObject(ManifestLoader.readFile(dir + "/renewed.json")).getJSONArray("media_sources").getJSONObject(0);
        assertEquals("media/clip.mpd", renewed.getString("media_url"));
        // The renewed castle keeps the relative media path and carries a licence URL on the local
        // server.
        assertEquals("http://127.0.0.1:8089/license", renewed.getString("license_url"));
        Cursor licence = DatabaseHelper.getInstance(app).getWritableDatabase().rawQuery("select update_date from license where universal_name='standin_castle';", null);
        licence.moveToFirst();
        // The row no longer holds the 2020 update_date that downloaded() wrote, so the licence was
        // written again.
        assertTrue(licence.getString(0), !licence.getString(0).startsWith("2020"));
        licence.close();
        // The refused request leaves this exact value, not the Long.MAX_VALUE that downloaded()
        // wrote.
        assertEquals(Long.MIN_VALUE + 1, OfflineLicenseUtils.getPlaybackTimeLeft(app, "standin_castle", "1"));
    }

    /** J21: while the date/time check asks for it, Play on the detail screen shows the date/time dialog; once a check passes it plays. */
    @Test
    public void playWaitsForTheDateTimeCheck() throws Exception {
        int id = downloaded("free.json");
        // Turns the gate on after setUp's passing check.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.pref_key_offline_require_date_and_time_settings), true).commit();
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class,
                new Intent(app, DetailActivity.class).putExtra("extra_item_id", id).putExtra("extra_is_library_fragment", true)).setup().get();
        shadowOf(detail).clickMenuItem(R.id.action_detail_play);
        run(100);
        assertEquals(app.getString(R.string.offline_dialog_date_time_settings_message),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message)).getText().toString());
        // While the gate holds, no player is started.
        assertNull(shadowOf(app).getNextStartedActivity());

        // Running the check again is what lets the second Play through.
        new OfflineDateTimeCheckRunnable(app).run();
        shadowOf(detail).clickMenuItem(R.id.action_detail_play);
        run(100);
        // Reaching a playing player is the assertion; the player is then torn down.
        startedPlayer().pause().stop().destroy();
    }
}
