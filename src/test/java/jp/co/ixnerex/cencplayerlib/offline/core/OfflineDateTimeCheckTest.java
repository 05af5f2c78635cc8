/*
 * Tests OfflineDateTimeCheckRunnable, which compares the device clock with a trusted host and
 * stores whether the date and time settings are needed, read back through
 * OfflineUtil.isDateTimeSettingsRequired. trustedHost() points the runnable at a chosen host by
 * wrapping the application in a context whose resources answer that host for
 * offline_trustworthy_host. hostAhead() starts a TLS server on loopback whose Date header is
 * shifted by a given number of minutes. Each run is preceded by required() setting the flag to the
 * opposite of the expected result, so a pass shows the run changed it.
 */
package jp.co.ixnerex.cencplayerlib.offline.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import app.offline.OfflineUtil;
import jp.co.rapidplayer.R;
import standin.LocalServer;

/** J21: the device clock checked against the trusted host before offline play. */
@RunWith(RobolectricTestRunner.class)
public class OfflineDateTimeCheckTest {
    private Context app;

    @Before
    public void setUp() {
        // The first test runs against the unchanged host resource, which this local server must
        // answer.
        LocalServer.start(new File("stubs/www"));
        app = RuntimeEnvironment.getApplication();
    }

    private void required(boolean value) {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.pref_key_offline_require_date_and_time_settings), value).commit();
    }

    /** The app as it runs with its trusted host at host. */
    private Context trustedHost(String host) {
        Resources base = app.getResources();
        // Shares the application's assets, metrics and configuration; only getString(int) is
        // overridden, so every other lookup behaves as before.
        Resources resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == R.string.offline_trustworthy_host ? host : super.getString(id);
            }
        };
        // Every other call goes to the application, so the runnable writes to the same preference
        // store the test reads through app.
        return new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return resources;
            }
        };
    }

    /**
     * A host on this machine with the stand-in's certificate whose Date header is the true time
     * moved by offsetMinutes: the trusted host as a device whose clock is that much behind sees it.
     */
    private String hostAhead(long offsetMinutes) throws Exception {
        // Loads the JVM's configured trust store as the server's key store, so the server presents
        // a certificate held in that store.
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        // Null trust managers and random source make the context use the defaults.
        tls.init(keys.getKeyManagers(), null, null);
        // Port 0 takes a free port; the socket listens on loopback only, with a backlog of 5.
        ServerSocket server = tls.getServerSocketFactory().createServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(() -> {
            while (true) {
                try (Socket socket = server.accept()) {
                    BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    // Reads header lines up to the blank line; if the client closes first,
                    // readLine returns null and the exception ends the thread.
                    while (!request.readLine().isEmpty()) {
                    }
                    // With offsetMinutes 16 the header reads 16 minutes after the true UTC time,
                    // so the device clock looks 16 minutes behind.
                    String date = DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC).plusMinutes(offsetMinutes));
                    OutputStream out = socket.getOutputStream();
                    // An empty 200 answer that closes the connection; only the Date header matters
                    // to the check.
                    out.write(("HTTP/1.1 200 OK\r\nDate: " + date + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes());
                    out.flush();
                } catch (Exception e) {
                    // Any failure ends the accept loop; as a daemon the thread cannot keep the JVM
                    // alive.
                    return;
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
        return "127.0.0.1:" + server.getLocalPort() + "/";
    }

    /** The stand-in trusted host answers the true time: offline play needs no date settings; nor within 15 minutes. */
    @Test
    public void clockWithinFifteenMinutesOfTheTrustedHostPasses() throws Exception {
        // Before any check has run, the flag reads as required.
        assertTrue(OfflineUtil.isDateTimeSettingsRequired(app));
        new OfflineDateTimeCheckRunnable(app).run();
        assertFalse(OfflineUtil.isDateTimeSettingsRequired(app));
        required(true);
        // 14 minutes is inside the 15 minute window, so the flag is cleared.
        new OfflineDateTimeCheckRunnable(trustedHost(hostAhead(14))).run();
        assertFalse(OfflineUtil.isDateTimeSettingsRequired(app));
    }

    /** A clock more than 15 minutes behind or ahead, or a host that can't be reached, asks for the date settings. */
    @Test
    public void clockBeyondFifteenMinutesOrHostUnreachableAsksForDateSettings() throws Exception {
        required(false);
        // 16 minutes in either direction is outside the window, so both runs set the flag.
        new OfflineDateTimeCheckRunnable(trustedHost(hostAhead(16))).run();
        assertTrue(OfflineUtil.isDateTimeSettingsRequired(app));
        required(false);
        new OfflineDateTimeCheckRunnable(trustedHost(hostAhead(-16))).run();
        assertTrue(OfflineUtil.isDateTimeSettingsRequired(app));
        required(false);
        // Binding to port 0 and closing at once leaves a free port with nothing listening, so the
        // connection is refused.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        new OfflineDateTimeCheckRunnable(trustedHost("127.0.0.1:" + closed.getLocalPort() + "/")).run();
        assertTrue(OfflineUtil.isDateTimeSettingsRequired(app));
    }

    /** Setting the clock runs the check again (OfflineTimeChangedReceiver on TIME_SET). */
    @Test
    public void settingTheClockChecksAgain() throws Exception {
        required(true);
        // The time-changed broadcast should start a new check; idling delivers it to its receiver.
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        // The check ends off the main thread, so this polls every 100 ms for up to 10 s and stops
        // as soon as the flag clears.
        for (int i = 0; i < 100 && OfflineUtil.isDateTimeSettingsRequired(app); i++) {
            Thread.sleep(100);
        }
        assertFalse(OfflineUtil.isDateTimeSettingsRequired(app));
    }
}
