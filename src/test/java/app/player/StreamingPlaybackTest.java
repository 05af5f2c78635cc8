/*
 * Plays links end to end under Robolectric, with media from LocalServer and StandInDecoders
 * registered before each test. play hands a link to PlayerHub, waits for the activity PlayerHub
 * starts and builds that activity. run drives the main looper while it moves the shadow clock
 * forward, and awaitReady and awaitDialog poll through run. The tests then check that playback
 * advances and releases its player, that failures end in error dialogs, that the rate buttons and
 * the speed dialog change the speed, that the overlay styles apply and that saved settings reach
 * the player. HeartbeatUploadTest reuses MEDIA and these helpers.
 */
package app.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.view.View;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;

import java.io.File;
import java.net.URLEncoder;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import app.playback.PlaybackFragment;
import jp.co.ixnerex.cencplayerlib.player.PlayerHub;
import jp.co.ixnerex.cencplayerlib.player.SettingsActivity;
import jp.co.ixnerex.cencplayerlib.player.webapi.toybox.ui.OverlayView;
import jp.co.rapidplayer.R;
import standin.LocalServer;
import standin.StandInDecoders;

/** J9 playback, J10 speed and J11 player settings, on the stand-in's media. */
@RunWith(RobolectricTestRunner.class)
public class StreamingPlaybackTest {
    /**
     * HeartbeatUploadTest builds its links from this base as well.
     */
    static final String MEDIA = "http://127.0.0.1:8089/media/";
    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        LocalServer.start(new File("stubs/www"));
        StandInDecoders.register();
    }

    /** Hands the link to PlayerHub and starts the player it asks for. */
    ActivityController<? extends Activity> play(String link) throws Exception {
        // PlayerHub is only created. It decides which player activity to start, and that start is
        // found on the application's shadow.
        Robolectric.buildActivity(PlayerHub.class, new Intent(app, PlayerHub.class).setData(Uri.parse(link))).create();
        Intent intent = null;
        // The loop waits at most 200 rounds of 50 ms. If nothing has been started by then, intent
        // stays null and the next statement throws.
        for (int i = 0; i < 200 && intent == null; i++) {
            run(50);
            intent = shadowOf(app).getNextStartedActivity();
        }
        // The class is taken from the started intent, so whichever player PlayerHub chose is built
        // and taken through setup.
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
    }

    /** Runs the main looper with the clock going for ms. */
    static void run(long ms) throws Exception {
        // Time passes in steps of 50 ms rounded up. run(120) takes three steps, 150 ms in all, and
        // run(0) takes none.
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idle();
            // The real sleep gives background threads time to work, and the clock advance lets
            // delayed looper messages fall due.
            Thread.sleep(50);
            ShadowSystemClock.advanceBy(Duration.ofMillis(50));
        }
    }

    static Player awaitReady(PlaybackFragment fragment) throws Exception {
        for (int i = 0; i < 100; i++) {
            run(100);
            // playerHolder is null until the fragment builds it, so it is checked before player is
            // read.
            Player player = fragment.playerHolder == null ? null : fragment.playerHolder.player;
            if (player != null && player.getPlaybackState() == Player.STATE_READY) {
                return player;
            }
        }
        throw new AssertionError("player not ready");
    }

    /** The message of the next dialog shown after the given one. */
    static String awaitDialog(Dialog shown) throws Exception {
        // At most 150 rounds of 100 ms are run. Passing null waits for the first dialog. If no
        // newer dialog appears, the message of the same dialog is read.
        for (int i = 0; i < 150 && ShadowDialog.getLatestDialog() == shown; i++) {
            run(100);
        }
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void eachStreamPlaysAndLeavingReleasesThePlayer() throws Exception {
        String castle = "fancy://127.0.0.1/castle/?media_url=" + URLEncoder.encode(MEDIA + "dash/clip.mpd", "UTF-8")
                + ";metadata=" + URLEncoder.encode("{\"title\":\"Castle Clip\"}", "UTF-8");
        // The three links cover a progressive mp4, a castle DASH link that carries a title and an
        // HLS playlist.
        for (String link : new String[] {MEDIA + "clip.mp4", castle, MEDIA + "hls/clip.m3u8"}) {
            ActivityController<? extends Activity> controller = play(link);
            PlayerActivity activity = (PlayerActivity) controller.get();
            PlaybackFragment fragment = activity.playerFragment;
            Player player = awaitReady(fragment);
            long position = player.getCurrentPosition();
            run(500);
            // After 500 ms the player must be playing and its position must have moved past the
            // ready position.
            assertTrue(link, player.isPlaying() && player.getCurrentPosition() > position);
            if (link.equals(castle)) {
                assertEquals("Castle Clip", activity.titleView.getText().toString());
            }
            controller.pause().stop().destroy();
            // Destroying the activity must leave the holder with no player.
            assertNull(fragment.playerHolder.player);
        }
    }

    @Test
    public void failedStreamsEndInTheErrorDialog() throws Exception {
        play("plain:" + MEDIA + "dash/drm.mpd#:http://127.0.0.1:8089/license");
        // The host has no Widevine: the DRM session fails before any licence request.
        assertEquals(app.getString(R.string.error_unsupported_device, app.getString(R.string.error_code_drm_unknown)), awaitDialog(null));

        // The DRM dialog is kept so the next awaitDialog waits for a newer one.
        Dialog drmDialog = ShadowDialog.getLatestDialog();
        play(MEDIA + "missing.mp4");
        assertEquals(app.getString(R.string.error_bad_contents, app.getString(R.string.error_code_bad_contents)), awaitDialog(drmDialog));
    }

    @Test
    public void rateButtonsAndDialogChangeTheSpeed() throws Exception {
        PlayerActivity activity = (PlayerActivity) play(MEDIA + "clip.mp4").get();
        Player player = awaitReady(activity.playerFragment);
        activity.findViewById(R.id.rate_up).performClick();
        // Each step changes the speed by 0.25: 1.0 goes up to 1.25, then two steps down give 0.75.
        assertEquals(1.25f, player.getPlaybackParameters().speed, 0.001f);
        activity.findViewById(R.id.rate_down).performClick();
        activity.findViewById(R.id.rate_down).performClick();
        assertEquals(0.75f, player.getPlaybackParameters().speed, 0.001f);
        // The indicator text is the format string applied to the current speed.
        assertEquals(String.format(app.getString(R.string.playback_speed_indicator_text), 0.75f),
                ((TextView) activity.findViewById(R.id.rate_indicator)).getText().toString());

        activity.findViewById(R.id.rate_indicator).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog lists the speeds from the fastest down.
        shadowOf(dialog).clickOnItem(0);
        // Item 0 is expected to be the fastest speed, 2.0.
        assertEquals(2.0f, player.getPlaybackParameters().speed, 0.001f);
        // Choosing an item must also dismiss the dialog.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aRateStepWhileStoppedMovesTheIndicatorAndTheNextPlayerTakesIt() throws Exception {
        ActivityController<? extends Activity> controller = play(MEDIA + "clip.mp4");
        PlayerActivity activity = (PlayerActivity) controller.get();
        awaitReady(activity.playerFragment);
        controller.pause().stop();
        // The step is taken while the activity is stopped, so only the indicator can show 1.25 at
        // this point.
        activity.findViewById(R.id.rate_up).performClick();
        assertEquals(String.format(app.getString(R.string.playback_speed_indicator_text), 1.25f),
                ((TextView) activity.findViewById(R.id.rate_indicator)).getText().toString());
        controller.start().resume();
        // The player built on resume must start at the speed picked while stopped.
        assertEquals(1.25f, awaitReady(activity.playerFragment).getPlaybackParameters().speed, 0.001f);
    }

    @Test
    public void aStartWithNoMoviePendingStillBuildsAPlayerForTheView() throws Exception {
        ActivityController<? extends Activity> controller = play(MEDIA + "clip.mp4");
        PlaybackFragment fragment = ((PlayerActivity) controller.get()).playerFragment;
        awaitReady(fragment);
        // a new intent that holds no movie
        controller.newIntent(new Intent(app, controller.get().getClass()));
        assertNotNull(fragment.playerHolder.player);
        assertSame(fragment.playerHolder.player, fragment.playerView.getPlayer());
    }

    @Test
    public void theOverlaysFirstStyleIsAppliedAndItsTextShows() throws Exception {
        PlayerActivity activity = (PlayerActivity) play(MEDIA + "clip.mp4").get();
        OverlayView overlay = activity.findViewById(R.id.player_overlay);
        // The three JSON objects give a size, a colour and a position. With r at 255 and g and b
        // at 0, the text is expected to be Color.RED.
        OverlayView.applyStyles(overlay, new JSONObject("{\"size\":5}"),
                new JSONObject("{\"a\":1,\"r\":255,\"g\":0,\"b\":0}"), new JSONObject("{\"x\":10,\"y\":10}"));
        run(100);
        assertEquals(View.VISIBLE, overlay.textView.getVisibility());
        assertEquals(Color.RED, overlay.textView.getCurrentTextColor());
    }

    @Test
    public void settingsAreSavedAndThePlayerUsesThem() throws Exception {
        // The preference fragment is looked up in dummySettingFrame, where SettingsActivity holds
        // it.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.dummySettingFrame);
        ((SwitchPreference) fragment.findPreference(app.getString(R.string.pref_key_playback_when_ready))).setChecked(false);
        ((ListPreference) fragment.findPreference(app.getString(R.string.pref_key_resize_mode))).setValue("3");
        // The home button must finish the screen with RESULT_OK.
        settings.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(settings.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());

        PlayerActivity activity = (PlayerActivity) play(MEDIA + "clip.mp4").get();
        Player player = awaitReady(activity.playerFragment);
        // The player built after saving reads the stored values: play-when-ready is off, and the
        // view's resize mode is the saved "3".
        assertFalse(player.getPlayWhenReady());
        assertEquals(3, activity.playerFragment.playerView.getResizeMode());
    }
}
