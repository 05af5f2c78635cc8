/*
 * Tests the version rules and the snooze of UpdateChecker through AppUpdateDummy, whose callback
 * records each outcome as a string, in order. extractVersionCode and getStatus are called with
 * fixed numbers. kickCallback is called after the next-notice time has been written straight into
 * the update preference file.
 */
package jp.co.ixnerex.cencplayerlib.appupdate;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import jp.co.ixnerex.cencplayerlib.appupdate.UpdateChecker.UpdateStatus;
import jp.co.ixnerex.cencplayerlib.appupdate.checker.AppUpdateDummy;
import jp.co.rapidplayer.R;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import preferences.PreferenceStore;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Outcomes in the order the callback fired; the list is compared whole at the end.
     */
    private final List<String> calls = new ArrayList<>();
    private final UpdateChecker checker = new AppUpdateDummy(context, new UpdateChecker.UpdateCallback() {
        @Override public void onRecommend() { calls.add("recommend"); }
        @Override public void onNoUpdate() { calls.add("none"); }
        @Override public void onForceUpdate() { calls.add("force"); }
    });

    @Test
    public void versionRules() throws Exception {
        // One revoked version. By the rule checked next, its code is 397410.
        JSONArray revoked = new JSONArray("[\"1.2.3974.10\"]");
        // The third and fourth dot-separated parts are joined, so 4567 and 89 give 456789. A
        // string with only three parts gives 0.
        assertEquals(456789, checker.extractVersionCode("1.2.4567.89"));
        assertEquals(0, checker.extractVersionCode("1.2.3"));
        // getStatus(latest, installed, minimum, revoked)
        assertEquals(UpdateStatus.UpdateAvailable, checker.getStatus(456789, 400000, 345678, revoked));
        // Installed 300000 is below the minimum 345678, so the update is forced.
        assertEquals(UpdateStatus.ForceUpdate, checker.getStatus(456789, 300000, 345678, revoked));
        // Installed 397410 is above the minimum, but it is revoked, so the update is still forced.
        assertEquals(UpdateStatus.ForceUpdate, checker.getStatus(456789, 397410, 345678, revoked));
        // A newer latest version is not offered when that version, 397410, is itself revoked.
        assertEquals(UpdateStatus.None, checker.getStatus(397410, 350000, 345678, revoked));
        // Installed equals latest, so there is nothing to do.
        assertEquals(UpdateStatus.None, checker.getStatus(400000, 400000, 345678, revoked));
    }

    @Test
    public void recommendationIsSnoozedUntilTheNextNoticeOrANewerRelease() {
        String file = context.getPackageName() + ".UPDATE_SUPPORT_PREF";
        String key = context.getString(R.string.pref_key_next_notice_for_update);
        // No next-notice time is stored yet, so the first recommendation is shown.
        checker.kickCallback(UpdateStatus.UpdateAvailable, 456789);
        PreferenceStore.put(context, file, key, System.currentTimeMillis() + 86400000L);
        // With the next notice a day ahead, the same version is answered with none.
        checker.kickCallback(UpdateStatus.UpdateAvailable, 456789);
        // A higher version code is recommended even while the snooze is running.
        checker.kickCallback(UpdateStatus.UpdateAvailable, 456790);
        PreferenceStore.put(context, file, key, System.currentTimeMillis() - 1000L);
        // Once the stored time has passed, the recommendation comes back.
        checker.kickCallback(UpdateStatus.UpdateAvailable, 456790);
        assertEquals(List.of("recommend", "none", "recommend", "recommend"), calls);
    }
}
