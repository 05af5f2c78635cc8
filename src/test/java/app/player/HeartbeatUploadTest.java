package app.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.google.android.exoplayer2.Player;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.params.PlaybackManager;
import jp.co.ixnerex.cencplayerlib.player.logger.LogSenderManager;
import standin.LocalServer;
import standin.StandInDecoders;

/** J12: the playback events of a fancy heartbeat link go to the collector of the local stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HeartbeatUploadTest {
    final Application app = RuntimeEnvironment.getApplication();
    LocalServer server;
    /** When each body arrived (ms). */
    final List<Long> arrivals = Collections.synchronizedList(new ArrayList<>());
    final Thread watcher = new Thread(() -> {
        try {
            while (true) {
                for (int n = server.collected().size(); arrivals.size() < n; ) {
                    arrivals.add(System.nanoTime() / 1000000);
                }
                Thread.sleep(5);
            }
        } catch (InterruptedException stopped) {
        }
    });

    @Before
    public void setUp() throws Exception {
        server = LocalServer.start(new File("stubs/www"));
        StandInDecoders.register();
        // A bound service hands its onBind binder to the connection, as on a device.
        System.setProperty("robolectric.bindRealServices", "true");
        PlaybackManager.instance = null; // a new process: no session of an earlier test
        for (int i = server.collected().size(); i > 0; i--) {
            arrivals.add(0L);
        }
        watcher.start();
    }

    @After
    public void tearDown() {
        watcher.interrupt();
        LocalServer.setCollectorStatus(200);
        PlaybackManager.instance = null;
    }

    static String link(int intervalSeconds, int batch) throws Exception {
        return "fancy://127.0.0.1/heartbeat/?media_url=" + URLEncoder.encode(StreamingPlaybackTest.MEDIA + "clip.mp4", "UTF-8")
                + ";heartbeat_url=" + URLEncoder.encode("http://127.0.0.1:8089/collect", "UTF-8")
                + ";heartbeat_interval=" + intervalSeconds + ";flush_pool_count=" + batch + ";session_code=S-" + intervalSeconds;
    }

    /** The rows of pool.db that wait to be posted. */
    int pending() {
        SQLiteDatabase db = LogSenderManager.LogDatabase.open(app);
        try {
            return (int) DatabaseUtils.queryNumEntries(db, "t_notify");
        } finally {
            db.close();
        }
    }

    /** Runs the app until the sender has cleared pool.db (5 s at most): rows go once the collector's answer is back. */
    void awaitSent() throws Exception {
        for (int i = 0; i < 100 && pending() > 0; i++) {
            StreamingPlaybackTest.run(50);
        }
    }

    /** Runs the app until a body received since the from-th holds an event in the given state. */
    void await(int from, String state) throws Exception {
        for (int i = 0; i < 200; i++) {
            for (JSONObject body : bodies(from)) {
                for (Iterator<String> ids = body.keys(); ids.hasNext(); ) {
                    if (body.getJSONObject(ids.next()).getString("state").equals(state)) {
                        return;
                    }
                }
            }
            StreamingPlaybackTest.run(50);
        }
        throw new AssertionError("no " + state + " event in " + bodies(from));
    }

    List<JSONObject> bodies(int from) throws Exception {
        List<JSONObject> bodies = new ArrayList<>();
        for (String body : server.collected().subList(from, server.collected().size())) {
            bodies.add(new JSONObject(body));
        }
        return bodies;
    }

    @Test
    public void eventsGoAtTheLinksIntervalAndBatchAndWaitOutACollectorError() throws Exception {
        int from = server.collected().size();
        ActivityController<? extends Activity> controller = new StreamingPlaybackTest().play(link(1, 2));
        Player player = StreamingPlaybackTest.awaitReady(((PlayerActivity) controller.get()).playerFragment);
        player.pause();
        player.seekTo(5000);
        await(from, "seek");
        awaitSent();
        List<JSONObject> bodies = bodies(from);
        List<String> states = new ArrayList<>();
        long lastId = 0;
        boolean full = false;
        for (int i = 0; i < bodies.size(); i++) {
            JSONObject body = bodies.get(i);
            assertTrue(body.toString(), body.length() <= 2);
            full |= body.length() == 2;
            for (Iterator<String> ids = body.keys(); ids.hasNext(); ) {
                String id = ids.next();
                // every row goes once, in order
                assertEquals(++lastId, Long.parseLong(id));
                assertEquals("S-1", body.getJSONObject(id).getString("session_code"));
                states.add(body.getJSONObject(id).getString("state"));
            }
            if (i > 0) {
                long gap = arrivals.get(from + i) - arrivals.get(from + i - 1);
                assertTrue("posts " + gap + " ms apart", gap >= 900);
            }
        }
        assertTrue(full);
        assertEquals(List.of("buffering", "ready", "play", "pause", "seek"), states.subList(0, 5));

        // With the collector answering an error the rows stay and go again until it answers 200.
        LocalServer.setCollectorStatus(500);
        int failed = server.collected().size();
        player.seekTo(10000);
        await(failed, "seek");
        StreamingPlaybackTest.run(2500);
        List<String> refused = server.collected().subList(failed, server.collected().size());
        assertTrue(refused.size() >= 2 && refused.get(0).equals(refused.get(1)));
        assertTrue(pending() > 0);
        LocalServer.setCollectorStatus(200);
        awaitSent();
        assertEquals(0, pending());
        controller.pause().stop().destroy();
    }

    @Test
    public void leavingThePlayerSendsWhatIsPending() throws Exception {
        ActivityController<? extends Activity> controller = new StreamingPlaybackTest().play(link(60, 100));
        Player player = StreamingPlaybackTest.awaitReady(((PlayerActivity) controller.get()).playerFragment);
        player.pause();
        StreamingPlaybackTest.run(500);
        // the next post is a minute away
        assertTrue(pending() > 0);
        int from = server.collected().size();
        controller.pause().stop();
        await(from, "pause");
        awaitSent();
        assertEquals(0, pending());
        controller.destroy();
        // the end of the session waits in pool.db for the next post
        assertEquals(1, pending());
    }
}
