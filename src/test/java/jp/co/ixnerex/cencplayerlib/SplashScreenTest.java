package jp.co.ixnerex.cencplayerlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import jp.co.rapidplayer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {
    /** J1: the launcher's intent starts the splash with the manifest's theme; it hands the intent on to the home class and finishes. */
    @Test
    public void launcherStartsSplashWhichRoutesHome() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ActivityInfo info = app.getPackageManager().resolveActivity(launcher, 0).activityInfo;
        assertEquals(SplashScreen.class.getName(), info.name);

        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, launcher).create().get();
        assertEquals(info.getThemeResource(), splash.getThemeResId());
        assertTrue(splash.isFinishing());
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        String homeClass = splash.getString(R.string.home_activity);
        // Until the home screen is in the build, the splash falls back to its fixed class name.
        assertEquals(exists(homeClass) ? homeClass : "jp.co.ixnerex.cencplayer.HomeActivity", home.getComponent().getClassName());
    }

    private static boolean exists(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
