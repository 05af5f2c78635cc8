package app.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Pair;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

/** The licence-time rules that the library, the detail screen and playback read from the license table. */
@RunWith(RobolectricTestRunner.class)
public class OfflineLicenseUtilsTest {
    private Context app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        DatabaseHelper.instance = null;
    }

    /** A licence row as a download or a retake writes it; times are seconds ago. */
    private void licence(String name, Long licensedAgo, long remaining, long purchase, Long playedAgo, String updateDate) {
        long now = System.currentTimeMillis();
        DatabaseHelper.getInstance(app).getWritableDatabase().execSQL(
                "replace into license(universal_name, revision, licensed_date, remaining_time, purchase_time, played_date, update_date) values(?, '1', ?, ?, ?, ?, ?);",
                new Object[]{name, null == licensedAgo ? "" : OfflineUtil.formatTimestamp(new Date(now - licensedAgo * 1000)), remaining, purchase,
                        null == playedAgo ? "" : OfflineUtil.formatTimestamp(new Date(now - playedAgo * 1000)),
                        null == updateDate ? OfflineUtil.formatTimestamp(new Date(now - 600000)) : updateDate});
    }

    /** No row reads as no licence; a row without a licensed date (the licence request failed) as a failed licence. */
    @Test
    public void missingAndFailedLicences() {
        assertEquals(Pair.create(Long.MIN_VALUE, Long.MIN_VALUE), OfflineLicenseUtils.getRemainingTimes(app, "none", "1"));
        assertEquals(Long.MIN_VALUE, OfflineLicenseUtils.getPlaybackTimeLeft(app, "none", "1"));
        licence("failed", null, 0, 0, null, null);
        assertEquals(Pair.create(Long.MIN_VALUE, Long.MAX_VALUE), OfflineLicenseUtils.getRemainingTimes(app, "failed", "1"));
        assertEquals(Long.MIN_VALUE + 1, OfflineLicenseUtils.getPlaybackTimeLeft(app, "failed", "1"));
    }

    /**
     * The licence counts down from its update date (updated 600 s ago), the playback window from the
     * first play; a window not yet started reads negative and the smaller limit wins.
     */
    @Test
    public void licenceAndPlaybackWindowsCountDown() {
        licence("unlimited", 0L, Long.MAX_VALUE, Long.MAX_VALUE, null, null);
        assertEquals(Long.MAX_VALUE, OfflineLicenseUtils.getPlaybackTimeLeft(app, "unlimited", "1"));
        licence("short", 600L, 3600, 172800, null, null);
        Pair<Long, Long> times = OfflineLicenseUtils.getRemainingTimes(app, "short", "1");
        assertTrue(times.toString(), 2990 <= times.first && times.first <= 3000);
        assertEquals(-172800L, (long) times.second);
        assertEquals((long) times.first, OfflineLicenseUtils.getPlaybackTimeLeft(app, "short", "1"));
        licence("unplayed", 600L, 604800, 172800, null, null);
        assertEquals(-172800L, OfflineLicenseUtils.getPlaybackTimeLeft(app, "unplayed", "1"));
        licence("played", 600L, 604800, 172800, 3600L, null);
        long left = OfflineLicenseUtils.getPlaybackTimeLeft(app, "played", "1");
        assertTrue(String.valueOf(left), -169200 <= left && left <= -169190);
    }

    /** A window that has run out, or an update date that can't be read, expires both limits. */
    @Test
    public void runOutOrUnreadableLicencesExpire() {
        licence("watched", 600L, 604800, 172800, 172801L, null);
        assertEquals(Pair.create(0L, 0L), OfflineLicenseUtils.getRemainingTimes(app, "watched", "1"));
        assertEquals(0L, OfflineLicenseUtils.getPlaybackTimeLeft(app, "watched", "1"));
        licence("outdated", 7200L, 600, Long.MAX_VALUE, null, OfflineUtil.formatTimestamp(new Date(System.currentTimeMillis() - 3600000)));
        assertEquals(0L, OfflineLicenseUtils.getPlaybackTimeLeft(app, "outdated", "1"));
        licence("unreadable", 600L, 3600, 172800, null, "yesterday");
        assertEquals(Pair.create(0L, 0L), OfflineLicenseUtils.getRemainingTimes(app, "unreadable", "1"));
    }
}
