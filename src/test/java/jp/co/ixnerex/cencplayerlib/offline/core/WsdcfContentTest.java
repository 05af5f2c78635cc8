/*
 * Exercises the WSDCF path: a file is built byte by byte in the DCF layout, served by LocalServer
 * from a temporary folder, opened through StreamLoader, turned into ContentMetadataStore metadata
 * and stored under a library id. Other tests copy the file into the video folder and run
 * InitializeService so it joins the library, cut the file short or change its version byte to
 * check the error texts, and format licence periods through LicensePeriodText. setUp resets
 * MessageBus and the DatabaseHelper singleton before each test so no database or message state
 * leaks between them.
 */
package jp.co.ixnerex.cencplayerlib.offline.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;

import app.config.LicenseRights;
import app.offline.DatabaseHelper;
import app.offline.DownloadState;
import app.stream.StreamLoader;
import format.LicenseMessages;
import format.LicensePeriodText;
import jp.co.ixnerex.cencplayerlib.offline.service.InitializeService;
import jp.co.ixnerex.cencplayerlib.offline.service.SmartForegroundService;
import standin.LocalServer;
import standin.MessageBus;

/** J22: a WSDCF file's header, probed from the local stand-in, kept as metadata, and its licence summary. */
@RunWith(RobolectricTestRunner.class)
public class WsdcfContentTest {
    @Rule
    public TemporaryFolder served = new TemporaryFolder();

    private Application app;
    private File movie;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        MessageBus.fresh();
        // Drops any cached helper left by an earlier test.
        DatabaseHelper.instance = null;
        movie = served.newFile("movie.wsdcf");
        // The Icon-URI has an /a/../ segment so the stored value can be checked as resolved, and
        // the expected cache key WSDC_AB-CD is the upper-cased uuid part of Package-URN.
        Files.write(movie.toPath(), wsdcf("Content-Name: Sample Movie\r\nContent-Vendor: Rapid Studio\r\n"
                + "Icon-URI: http://127.0.0.1:8089/a/../icon.png\r\nPackage-URN: urn:uuid:ab-cd\r\nSplit: 1/2\r\nBit-Rate: 2Mbps\r\n"));
        // Serves the temporary folder, so files created in it are reachable by name at the URLs
        // the tests open.
        LocalServer.start(served.getRoot());
    }

    /** An OMA DRM v1 DCF: version, content type, content URI, uintvar lengths, headers, 16-byte IV, data. */
    static byte[] wsdcf(String headers) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] type = "video/mp4".getBytes(StandardCharsets.UTF_8);
        byte[] uri = "cid:movie@rapidplayer".getBytes(StandardCharsets.UTF_8);
        byte[] text = headers.getBytes(StandardCharsets.UTF_8);
        // Version byte 1, then the type and URI lengths, each written as a single byte, so each
        // must stay below 256.
        out.write(1);
        out.write(type.length);
        out.write(uri.length);
        out.writeBytes(type);
        out.writeBytes(uri);
        // Headers length as a two-byte uintvar: the bits above the low seven with the continue bit
        // 0x80, then the low seven bits; this holds only below 16384, e.g. 150 bytes gives 0x81
        // then 0x16.
        out.write(0x80 | text.length >> 7);
        out.write(text.length & 0x7f);
        // A data length of 100 fits one uintvar byte without the continue bit.
        out.write(100);
        out.writeBytes(text);
        // Sixteen zero bytes of IV followed by 100 zero bytes of data.
        out.writeBytes(new byte[16 + 100]);
        return out.toByteArray();
    }

    /** The download preparation's probe: a ranged GET of the header, kept in wsdmetadata and read back as the lists do. */
    @Test
    public void headerFromTheStandInIsKeptAsMetadata() throws IOException {
        // fromParsed builds the metadata from what open returns, including the cache key taken
        // from Package-URN.
        ContentMetadataStore.ContentMetadata parsed = ContentMetadataStore.fromParsed(
                new StreamLoader().open(app, Uri.parse("http://127.0.0.1:8089/movie.wsdcf")));
        assertEquals("WSDC_AB-CD", parsed.getCacheKey());
        // Stored under library id 7, the same id loadMetadata reads back below.
        ContentMetadataStore.insertMetadata(app, 7, parsed);

        ContentMetadataStore.ContentMetadata stored = ContentMetadataStore.loadMetadata(app, 7);
        // describe joins Content-Name, Split and Bit-Rate, giving Sample Movie, then 1/2, then
        // 2Mbps in parentheses.
        assertEquals("Sample Movie 1/2 (2Mbps)", stored.describe());
        assertEquals("Rapid Studio", stored.vendor);
        // The /a/../ segment must have been resolved away in the stored icon URI.
        assertEquals("http://127.0.0.1:8089/icon.png", stored.iconUri);
        assertEquals("video/mp4", stored.contentType);
        assertEquals("cid:movie@rapidplayer", stored.contentUri);
        // A whole file that carries no rights gives the no-licence text.
        assertEquals("No license", ContentMetadataStore.getLicenseSummary(app, movie.getPath()));
    }

    /** A file placed under <root>/video joins the library, with its header's metadata, when the library initialises. */
    @Test
    public void fileUnderVideoJoinsTheLibraryOnInitialise() throws Exception {
        // Video folder of storage index 0; the library scan is expected to find the copy there.
        File video = new File(OfflineContentHelper.getVideoDir(app, 0));
        video.mkdirs();
        Files.copy(movie.toPath(), new File(video, "movie.wsdcf").toPath());
        // Cleared so the test starts from a library that isn't initialised yet.
        DownloadState.ready = false;
        // startIfNotRunning only records a start request under Robolectric, so the next started
        // intent is built into the service and started by hand.
        InitializeService.startIfNotRunning(app, InitializeService.START_MODE.ACTION_NORMAL);
        Robolectric.buildService(InitializeService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // Polls for up to 30 s (300 rounds of 100 ms) while the service still runs, then idles the
        // main looper for the work it posted.
        for (int i = 0; i < 300 && SmartForegroundService.isServiceRunning(InitializeService.class); i++) {
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();

        Cursor c = DatabaseHelper.getInstance(app).getReadableDatabase().rawQuery("select _id, status, title from library where universal_name=?",
                new String[]{"WSDC_AB-CD"});
        c.moveToFirst();
        // The scanned file is expected as a row with status 3, titled the way describe formats its
        // header.
        assertEquals(3, c.getInt(1));
        assertEquals("Sample Movie 1/2 (2Mbps)", c.getString(2));
        assertEquals("Rapid Studio", ContentMetadataStore.loadMetadata(app, c.getInt(0)).vendor);
        c.close();
    }

    /** A header cut short fails with its message, from a file and from the stand-in alike; the file gives no metadata. */
    @Test
    public void truncatedHeaderFails() throws IOException {
        byte[] whole = Files.readAllBytes(movie.toPath());
        File cut = served.newFile("cut.wsdcf");
        // The first 36 bytes hold everything before the headers (3 fixed bytes, 9 of type, 21 of
        // URI, 2 of headers length and 1 of data length), so a 60-byte cut falls inside the
        // headers.
        Files.write(cut.toPath(), Arrays.copyOf(whole, 60));
        // The same cut file is opened from disk and over HTTP, and both must fail with the same
        // message.
        for (String uri : new String[]{Uri.fromFile(cut).toString(), "http://127.0.0.1:8089/cut.wsdcf"}) {
            try {
                new StreamLoader().open(app, Uri.parse(uri));
                fail(uri);
            } catch (IOException e) {
                assertEquals("Unexpected EOF.", e.getMessage());
            }
        }
        assertNull(ContentMetadataStore.readMetadataFile(cut.getPath()));
        // A file whose header can't be read gives an empty summary, unlike the no-licence text of
        // a whole file.
        assertEquals("", ContentMetadataStore.getLicenseSummary(app, cut.getPath()));
    }

    /** A file that isn't a version 1 DCF is refused. */
    @Test
    public void otherVersionIsRefused() throws IOException {
        File other = served.newFile("other.wsdcf");
        // Version byte 2 followed by zero type and URI lengths.
        Files.write(other.toPath(), new byte[]{2, 0, 0});
        try {
            new StreamLoader().open(app, Uri.fromFile(other));
            fail();
        } catch (IOException e) {
            assertEquals("Invalid version.", e.getMessage());
        }
    }

    /** The period and count texts of each licence state. */
    @Test
    public void licencePeriodTexts() {
        Calendar start = Calendar.getInstance();
        start.set(2030, Calendar.JANUARY, 2, 3, 4);
        Calendar end = Calendar.getInstance();
        end.set(2030, Calendar.FEBRUARY, 5, 6, 7);
        LicenseMessages messages = new LicenseMessages(app);
        // The first argument is the play count that formatCount reports, and the pair holds start
        // and end millis; startOnly has no end.
        LicenseRights both = new LicenseRights(3, new LicenseRights.LongPair(start.getTimeInMillis(), end.getTimeInMillis()));
        LicenseRights startOnly = new LicenseRights(0, new LicenseRights.LongPair(start.getTimeInMillis(), null));
        // The second constructor argument picks the text: 2 gives from and until, or from alone
        // when there is no end; 3 gives until; 4 gives expired with the end time; and 1 makes the
        // count read no plays left.
        assertEquals("From 2030/01/02 03:04 Until 2030/02/05 06:07", new LicensePeriodText(messages, 2, both, 2).formatPeriod());
        assertEquals("From 2030/01/02 03:04", new LicensePeriodText(messages, 2, startOnly, 3).formatPeriod());
        assertEquals("Until 2030/02/05 06:07", new LicensePeriodText(messages, 3, both, 2).formatPeriod());
        assertEquals("Expired 2030/02/05 06:07", new LicensePeriodText(messages, 4, both, 1).formatPeriod());
        assertEquals("3 plays left", new LicensePeriodText(messages, 3, both, 2).formatCount());
        assertEquals("No plays left", new LicensePeriodText(messages, 1, startOnly, 3).formatCount());
    }
}
