/*
 * Checks that a streaming link reaching PlayerHub starts the player, and that MediaDescriptor
 * values survive a parcel round trip. It also checks that AppParams.buildPlayerParams takes the
 * URLs and types of the remote, cast or TV source. The first test parses a real link and waits for
 * the started intent. The other tests build their AppParams and MediaDescriptor objects directly,
 * with no activity.
 */
package jp.co.ixnerex.cencplayerlib.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;

import com.google.android.exoplayer2.C;

import java.io.File;
import java.net.URLEncoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.params.AppParams;
import app.params.MediaDescriptor;
import jp.co.rapidplayer.R;
import standin.LocalServer;

/** J9: a streaming link reaching the hub starts the player with the parsed link as its extras. */
@RunWith(RobolectricTestRunner.class)
public class PlayerHubTest {
    @Test
    public void linkStartsThePlayerWithItsExtras() throws Exception {
        LocalServer.start(new File("stubs/www"));
        Application app = RuntimeEnvironment.getApplication();
        String media = "http://127.0.0.1:8089/media/clip.mp4";
        // The link's parameters are separated by semicolons, and each value is URL-encoded, so
        // that the JSON and the media URL reach the hub intact.
        Uri link = Uri.parse("fancy://127.0.0.1/castle/?media_url=" + URLEncoder.encode(media, "UTF-8")
                + ";heartbeat=" + URLEncoder.encode("{\"start_position\":\"2\"}", "UTF-8")
                + ";extra=" + URLEncoder.encode("{\"max_initial_bitrate\":\"3000000\",\"min_duration_for_quality_increase_ms\":\"5000\"}", "UTF-8"));
        // The hub finishes during create, so the asserted finishing state shows it handed the link
        // on rather than showing a screen itself.
        PlayerHub hub = Robolectric.buildActivity(PlayerHub.class, new Intent(app, PlayerHub.class).setData(link)).create().get();
        assertTrue(hub.isFinishing());

        Intent started = null;
        // Polls up to 200 × 50 ms, about 10 s, running the main looper each time, so that a start
        // posted after work on other threads is still caught.
        for (int i = 0; i < 200 && started == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull(started);
        assertEquals(app.getString(R.string.player_activity), started.getComponent().getClassName());
        // The heartbeat's start_position of "2" must arrive as 2000, a factor of 1000.
        assertEquals(2000L, started.getLongExtra("position", 0));
        assertEquals(media, ((AppParams) started.getSerializableExtra("app_params")).url);

        // The descriptor crosses to the player in a parcel, with the link's bitrate settings.
        Parcel parcel = Parcel.obtain();
        ((MediaDescriptor) started.getParcelableExtra("movie")).writeToParcel(parcel, 0);
        // Rewinds the parcel to its start; without this, createFromParcel would read from the end
        // of the written data.
        parcel.setDataPosition(0);
        MediaDescriptor movie = MediaDescriptor.CREATOR.createFromParcel(parcel);
        assertEquals(media, movie.mediaUrl);
        // The extra's max_initial_bitrate of 3000000 and min_duration_for_quality_increase_ms of
        // 5000 must land in roleFlags and priority.
        assertEquals(3000000, movie.roleFlags);
        assertEquals(5000, movie.priority);
        // The link gives no value for stereoMode, so it must hold the app's integer resource
        // instead.
        assertEquals(app.getResources().getInteger(R.integer.MAX_DURATION_FOR_QUALITY_DECREASE_MS), movie.stereoMode);
    }

    @Test
    public void emptyInitDataLeavesTheLaterValuesInPlace() {
        MediaDescriptor movie = new MediaDescriptor();
        // A zero-length initData array is written ahead of the fields set below, so the test fails
        // if an empty array shifts where those fields are read back.
        movie.initData = new byte[0];
        movie.roleFlags = 3000000;
        movie.stereoMode = 25000;
        Parcel parcel = Parcel.obtain();
        movie.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        MediaDescriptor copy = MediaDescriptor.CREATOR.createFromParcel(parcel);
        assertEquals(3000000, copy.roleFlags);
        assertEquals(25000, copy.stereoMode);
    }

    /**
     * Builds params with a local URL, a stream URL, type C.TYPE_OTHER and an empty remote config;
     * each test below fills in only one remote source.
     */
    static AppParams linkWithSources() {
        AppParams params = new AppParams();
        params.setUrl("http://127.0.0.1:8089/media/clip.mp4");
        params.setStreamUrl("http://127.0.0.1:8089/license?local");
        params.setType(C.TYPE_OTHER);
        params.remoteConfig = new AppParams.RemoteConfig();
        return params;
    }

    @Test
    public void remoteSourcePlaysWithItsOwnLicence() {
        AppParams params = linkWithSources();
        params.remoteConfig.mediaUrl = "http://127.0.0.1:8089/media/dash/clip.mpd";
        params.remoteConfig.licenseUrl = "http://127.0.0.1:8089/license";
        MediaDescriptor movie = params.buildPlayerParams(RuntimeEnvironment.getApplication());
        assertEquals("http://127.0.0.1:8089/media/dash/clip.mpd", movie.mediaUrl);
        assertEquals("http://127.0.0.1:8089/license", movie.licenseUrl);
    }

    @Test
    public void castSourceComesWithItsLicenceAndType() {
        AppParams params = linkWithSources();
        params.remoteConfig.castMediaUrl = "http://127.0.0.1:8089/media/hls/clip.m3u8";
        params.remoteConfig.castLicenseUrl = "http://127.0.0.1:8089/license?cast";
        params.remoteConfig.castStreamType = C.TYPE_HLS;
        MediaDescriptor movie = params.buildPlayerParams(RuntimeEnvironment.getApplication());
        // The cast licence URL must come out in containerMimeType and the cast stream type in
        // height.
        assertEquals("http://127.0.0.1:8089/license?cast", movie.containerMimeType);
        assertEquals(C.TYPE_HLS, movie.height);
    }

    @Test
    public void tvSourceComesWithItsLicence() {
        AppParams params = linkWithSources();
        params.remoteConfig.tvMediaUrl = "http://127.0.0.1:8089/media/hls/clip.m3u8";
        params.remoteConfig.tvLicenseUrl = "http://127.0.0.1:8089/license?tv";
        // With a TV media URL set, the TV licence URL must come out in sourceUrl.
        assertEquals("http://127.0.0.1:8089/license?tv", params.buildPlayerParams(RuntimeEnvironment.getApplication()).sourceUrl);
    }

    @Test
    public void tvSourceComesWithItsType() {
        AppParams params = linkWithSources();
        params.remoteConfig.tvMediaUrl = "http://127.0.0.1:8089/media/hls/clip.m3u8";
        params.remoteConfig.tvStreamType = C.TYPE_HLS;
        // The TV stream type must come out in channelCount.
        assertEquals(C.TYPE_HLS, params.buildPlayerParams(RuntimeEnvironment.getApplication()).channelCount);
    }
}
