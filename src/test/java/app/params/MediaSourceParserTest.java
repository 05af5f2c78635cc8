package app.params;

import static org.junit.Assert.assertEquals;

import android.net.Uri;

import com.google.android.exoplayer2.C;

import java.io.File;
import java.net.URLEncoder;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.LocalServer;

/** J9: the link forms a streaming link may take, and how the content type is found. */
@RunWith(RobolectricTestRunner.class)
public class MediaSourceParserTest {
    static final String MEDIA = "http://127.0.0.1:8089/media/";
    static final String LICENSE = "http://127.0.0.1:8089/license";

    /**
     * Runs once for the whole class, so every test shares one server.
     */
    @BeforeClass
    public static void server() throws Exception {
        LocalServer.start(new File("stubs/www"));
    }

    /**
     * Fancy links carry URLs and JSON as query values, so each value is form-encoded before it
     * goes into the link.
     */
    static String enc(String value) throws Exception {
        return URLEncoder.encode(value, "UTF-8");
    }

    @Test
    public void plainLinkGivesMediaAndLicence() throws Exception {
        // The ".mpd" media is expected to come out as TYPE_DASH, and the presence of a licence URL
        // is expected to select the Widevine UUID.
        AppParams params = MediaSourceParser.parseSource(Uri.parse("plain:" + MEDIA + "dash/clip.mpd#:" + LICENSE));
        assertEquals(MEDIA + "dash/clip.mpd", params.url);
        assertEquals(LICENSE, params.streamUrl);
        assertEquals(C.TYPE_DASH, params.type);
        assertEquals(C.WIDEVINE_UUID, params.drmUuid);

        // The separator still splits the link when it arrives percent-encoded as "%23:".
        params = MediaSourceParser.parseSource(Uri.parse("plain:" + MEDIA + "clip.mp4%23:" + LICENSE));
        assertEquals(MEDIA + "clip.mp4", params.url);
        assertEquals(LICENSE, params.streamUrl);

        // With no separator the licence URL is an empty string rather than null, and the DRM UUID
        // is UUID_NIL.
        params = MediaSourceParser.parseSource(Uri.parse("plain:" + MEDIA + "clip.mp4"));
        assertEquals("", params.streamUrl);
        assertEquals(C.UUID_NIL, params.drmUuid);
        assertEquals(C.TYPE_OTHER, params.type);
    }

    @Test
    public void heartbeatLinkFillsWhatItLacksFromItsDefaults() throws Exception {
        AppParams params = MediaSourceParser.parseSource(Uri.parse("fancy://127.0.0.1/heartbeat/?media_url=" + enc(MEDIA + "clip.mp4")
                + ";session_code=link;default_url=" + enc(MEDIA + "heartbeat.json")));
        assertEquals(MEDIA + "clip.mp4", params.url);
        assertEquals(C.TYPE_OTHER, params.type);
        assertEquals("link", params.heartbeatParams.sessionCode);
        // The start position, interval and collector URL are not in the link, so they must come
        // from the file named by default_url.
        assertEquals(2, params.heartbeatParams.startPosition);
        assertEquals(20, (int) params.heartbeatParams.heartbeatInterval);
        assertEquals("http://127.0.0.1:8089/collect", params.heartbeatParams.heartbeatUrl);
    }

    @Test
    public void castleLinkTakesMetadataSourcesAndDefaults() throws Exception {
        // media_sources lists entries by platform, and the entry marked "Android" gives the URL
        // that is played.
        AppParams params = MediaSourceParser.parseSource(Uri.parse("fancy://127.0.0.1/castle/?metadata=" + enc("{\"title\":\"Castle Clip\"}")
                + ";extra=" + enc("{\"max_initial_bitrate\":\"3000000\"}")
                + ";media_sources=" + enc("[{\"platforms\":[\"Android\"],\"media_url\":\"" + MEDIA + "dash/clip.mpd\"}]")
                + ";default_urls=" + enc("[\"" + MEDIA + "castle.json\"]")));
        assertEquals(MEDIA + "dash/clip.mpd", params.url);
        assertEquals(C.TYPE_DASH, params.type);
        assertEquals("Castle Clip", params.metadata.title);
        // The link's metadata holds only a title, so the vendor is expected to come from
        // castle.json.
        assertEquals("Stand-in", params.metadata.contentVendor);
        // The bitrate is given as the string "3000000" and is expected as the int 3000000.
        assertEquals(3000000, (int) params.bitrateParams.maxInitialBitrate);
        assertEquals("http://127.0.0.1:8089/portal.html", params.bitrateParams.onCloseUrl);
        assertEquals("castle-defaults", params.heartbeatParams.sessionCode);
        // The link never names the HLS clip, yet label is expected to hold its URL and bitrate to
        // hold TYPE_HLS.
        assertEquals(MEDIA + "hls/clip.m3u8", params.label);
        assertEquals(C.TYPE_HLS, params.bitrate);
        // The castle spec with what its includes add, for an offline download of the same link.
        JSONObject castle = new JSONObject(params.contentId);
        // contentId holds the castle spec as JSON, with the link's own title and the session code
        // from the defaults merged together.
        assertEquals("Castle Clip", castle.getJSONObject("metadata").getString("title"));
        assertEquals("castle-defaults", castle.getJSONObject("heartbeat").getString("session_code"));
    }

    @Test
    public void contentTypeComesFromTheServerElseFromTheExtension() throws Exception {
        assertEquals("application/dash+xml", MediaSourceParser.detectContentType(MEDIA + "dash/clip.mpd"));
        assertEquals("application/vnd.apple.mpegurl", MediaSourceParser.detectContentType(MEDIA + "hls/clip.m3u8"));
        assertEquals("video/mp4", MediaSourceParser.detectContentType(MEDIA + "clip.mp4"));
        // No missing.ism exists on the server, so this type can only come from the extension.
        assertEquals("application/vnd.ms-sstr+xml", MediaSourceParser.detectContentType(MEDIA + "missing.ism"));
        assertEquals(C.TYPE_SS, MediaSourceParser.getStreamType("application/vnd.ms-sstr+xml"));
        // A progressive mp4 maps to TYPE_OTHER, not to any of the adaptive types.
        assertEquals(C.TYPE_OTHER, MediaSourceParser.getStreamType("video/mp4"));

        AppParams direct = MediaSourceParser.parseSource(Uri.parse(MEDIA + "hls/clip.m3u8"));
        assertEquals(MEDIA + "hls/clip.m3u8", direct.url);
        assertEquals(C.TYPE_HLS, direct.type);
    }

    @Test
    public void thumbnailSizesComeFromItsFragment() throws Exception {
        // The thumbnail URL carries its size in a fragment, "#w=48;h=36".
        AppParams params = MediaSourceParser.parseSource(Uri.parse("fancy://127.0.0.1/castle/?metadata="
                + enc("{\"thumbnail_url\":\"http://127.0.0.1:8089/offline/thumb.png#w=48;h=36\"}") + ";media_url=" + enc(MEDIA + "clip.mp4")));
        // The fragment is stripped from the stored URL and parsed into width 48 and height 36.
        assertEquals("http://127.0.0.1:8089/offline/thumb.png", params.metadata.thumbnailUrl);
        assertEquals(48, (int) params.metadata.thumbnailWidth);
        assertEquals(36, (int) params.metadata.thumbnailHeight);
    }

    @Test
    public void pathWithoutSchemeIsALocalFile() throws Exception {
        String path = new File("stubs/www/media/clip.mp4").getAbsolutePath();
        assertEquals("file://" + path, MediaSourceParser.parseSource(Uri.parse(path)).url);
    }

    @Test
    public void typeComesFromTheExtensionWhenNoServerAnswers() throws Exception {
        assertEquals("application/dash+xml", MediaSourceParser.detectContentType("file:///sdcard/Movies/clip.mpd"));
    }

    @Test
    public void heartbeatValuesAreDecodedOnce() throws Exception {
        // enc turns "a+b%20c" into "a%2Bb%2520c". One decode gives back "a+b%20c", while a second
        // decode would turn the plus and the %20 into spaces.
        AppParams params = MediaSourceParser.parseSource(Uri.parse("fancy://127.0.0.1/heartbeat/?media_url=" + enc(MEDIA + "clip.mp4")
                + ";session_code=" + enc("a+b%20c")));
        assertEquals("a+b%20c", params.heartbeatParams.sessionCode);
    }
}
