/*
 * Checks that the application built from the manifest is an ApplicationHelper whose activity
 * lifecycle callbacks keep the static ActivityLifecycleCallbacksImp.foregroundCount in step with
 * started activities: it goes up on start, goes down on stop and does not change on pause.
 */
package jp.co.ixnerex.cencplayerlib.offline.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import jp.co.ixnerex.cencplayerlib.offline.core.ActivityLifecycleCallbacksImp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ApplicationHelperTest {
    /** J23: the application made from the manifest counts the started activities; pause alone doesn't count. */
    @Test
    public void foregroundCountFollowsStartedActivities() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof ApplicationHelper);
        // The counter is static and may not start at zero, so every assertion is measured from
        // this starting value.
        int background = ActivityLifecycleCallbacksImp.foregroundCount;

        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        assertEquals(background + 1, ActivityLifecycleCallbacksImp.foregroundCount);

        first.pause();
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
        assertEquals(background + 2, ActivityLifecycleCallbacksImp.foregroundCount);
        // first was paused but still counted, so its stop is what lowers the count from baseline +
        // 2 to baseline + 1.
        first.stop();
        assertEquals(background + 1, ActivityLifecycleCallbacksImp.foregroundCount);

        second.pause();
        assertEquals(background + 1, ActivityLifecycleCallbacksImp.foregroundCount);
        second.stop();
        assertEquals(background, ActivityLifecycleCallbacksImp.foregroundCount);

        // restart runs onRestart and then onStart, so the stopped activity is counted again,
        // giving baseline + 1.
        first.restart();
        assertEquals(background + 1, ActivityLifecycleCallbacksImp.foregroundCount);
    }
}
