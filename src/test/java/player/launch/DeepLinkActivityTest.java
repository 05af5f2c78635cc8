/*
 * Drives LaunchActivity and BuiltinLauncher with VIEW intents of the form
 * "jp.co.rapidplayer:<command>:<data>" and asserts the next activity each one starts. It also
 * checks the preferences that some commands write. Every launch must finish the launcher during
 * create. The home screen is matched by its class name as a string. parseQuery is tested directly
 * for its semicolon splitting and decoding.
 */
package player.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import devsupport.PreferenceHelper;

import java.util.HashMap;

import jp.co.ixnerex.cencplayerlib.BuiltinLauncher;
import jp.co.ixnerex.cencplayerlib.LaunchActivity;
import jp.co.ixnerex.cencplayerlib.player.PlayerHub;
import jp.co.rapidplayer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkActivityTest {
    private static final String HOME = "jp.co.ixnerex.cencplayerlib.offline.app.HomeActivity";
    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the link activity with a VIEW intent, as Android does, and returns what it started. */
    private Intent open(Class<? extends Activity> activity, String link) {
        // Each launcher must finish in create; the result is whatever it started, or null when it
        // started nothing.
        Activity launcher = Robolectric.buildActivity(activity, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).create().get();
        assertTrue(launcher.isFinishing());
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void offlineAndDownloadOpenHomeWithTheScheme() {
        // Everything after the second colon becomes the intent data, and the command name goes
        // into the offline_scheme extra.
        Intent intent = open(LaunchActivity.class, "jp.co.rapidplayer:download:http://127.0.0.1:8089/clip.mpd");
        assertEquals(HOME, intent.getComponent().getClassName());
        assertEquals("http://127.0.0.1:8089/clip.mpd", intent.getDataString());
        assertEquals("download", intent.getStringExtra("offline_scheme"));
    }

    @Test
    public void browseOpensHomeWithTheUrl() {
        Intent intent = open(LaunchActivity.class, "jp.co.rapidplayer:browse:http://127.0.0.1:8089/portal.html");
        assertEquals(HOME, intent.getComponent().getClassName());
        assertEquals("http://127.0.0.1:8089/portal.html", intent.getDataString());
    }

    @Test
    public void streamingOpensThePlayerHub() {
        Intent intent = open(LaunchActivity.class, "jp.co.rapidplayer:streaming:http://127.0.0.1:8089/clip.mp4");
        assertEquals(PlayerHub.class.getName(), intent.getComponent().getClassName());
        assertEquals("http://127.0.0.1:8089/clip.mp4", intent.getDataString());
    }

    @Test
    public void externalBrowseHandsTheUrlToAnotherApp() {
        // No component is set, so the URL goes to whichever other app resolves the VIEW intent.
        Intent intent = open(LaunchActivity.class, "jp.co.rapidplayer:external.browse:http://127.0.0.1:8089/portal.html");
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertNull(intent.getComponent());
        assertEquals("http://127.0.0.1:8089/portal.html", intent.getDataString());
    }

    @Test
    public void systemConfigSetsTheDeveloperOptionsFlag() {
        // The system command's /config/ path carries its settings as query pairs; the flag is read
        // back through PreferenceHelper.
        Intent intent = open(LaunchActivity.class, "jp.co.rapidplayer:system:/config/?developer_options_enabled=true");
        assertTrue(PreferenceHelper.isDevOptionsEnabled(app));
        assertEquals(HOME, intent.getComponent().getClassName());
    }

    @Test
    public void noOrUnknownCommandOpensHome() {
        // Both an empty command and an unknown one fall back to the home screen, through either
        // launcher class.
        assertEquals(HOME, open(LaunchActivity.class, "jp.co.rapidplayer:").getComponent().getClassName());
        assertEquals(HOME, open(BuiltinLauncher.class, "jp.co.rapidplayer:nothing:x").getComponent().getClassName());
    }

    @Test
    public void builtinConfigSetsThePortalPage() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
        String key = app.getString(R.string.pref_key_portal_uri);
        // The home value is URL-encoded in the link and must be stored decoded; a value that is
        // not a URL resets the preference to the default page.
        open(BuiltinLauncher.class, "jp.co.rapidplayer:builtin.web:/config/?home=http%3A%2F%2F127.0.0.1%3A8089%2Fhome.html");
        assertEquals("http://127.0.0.1:8089/home.html", preferences.getString(key, null));
        open(BuiltinLauncher.class, "jp.co.rapidplayer:builtin.web:/config/?home=not-a-url");
        assertEquals(app.getString(R.string.app_default_page_uri), preferences.getString(key, null));
    }

    @Test
    public void builtinStartOpensTheOtherApp() {
        // The start path's query is split on semicolons into package and uri, and the intent must
        // also name this app in the browser's application id extra.
        Intent intent = open(BuiltinLauncher.class, "jp.co.rapidplayer:builtin.web:/start/?package=com.example.browser;uri=http%3A%2F%2F127.0.0.1%3A8089%2F");
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("com.example.browser", intent.getPackage());
        assertEquals("http://127.0.0.1:8089/", intent.getDataString());
        assertEquals(app.getPackageName(), intent.getStringExtra("com.android.browser.application_id"));
    }

    @Test
    public void builtinQuitStartsTheCloseActivity() {
        // Quitting starts the home screen with close_myself set to true.
        Intent intent = open(BuiltinLauncher.class, "jp.co.rapidplayer:builtin.web:/activity/quit/");
        assertEquals(HOME, intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("close_myself", false));
    }

    @Test
    public void builtinWebWithoutDataDoesNothing() {
        // builtin.web with nothing after it must start no activity, so open returns null.
        assertNull(open(BuiltinLauncher.class, "jp.co.rapidplayer:builtin.web:"));
    }

    @Test
    public void queryIsSplitOnSemicolonsAndDecoded() {
        // Values are decoded after the split, so "%3F" and "%3D" inside home become "?" and "=",
        // while "broken", which has no "=", is dropped, leaving 2 entries.
        HashMap query = DeepLinkActivity.parseQuery("developer_options_enabled=true;home=http%3A%2F%2Fa%2Fb%3Fc%3Dd;broken");
        assertEquals(2, query.size());
        assertEquals("true", query.get("developer_options_enabled"));
        assertEquals("http://a/b?c=d", query.get("home"));
    }
}
