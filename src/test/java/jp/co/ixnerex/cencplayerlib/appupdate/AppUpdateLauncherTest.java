/*
 * Runs AppUpdateLauncher.checkForUpdate the way the home screen does and checks two things: which
 * dialog is left behind, found by its fragment tag, and how often the continuation runs. Version
 * numbers come from developer override preferences written before the check. Without those
 * overrides the installed build counts as current. Every check and every button click is followed
 * by idling the main looper, so that fragments and their effects are in place before the
 * assertions.
 */
package jp.co.ixnerex.cencplayerlib.appupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import devsupport.PreferenceHelper;

import jp.co.rapidplayer.R;

import preferences.PreferenceStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateLauncherTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Counts calls to the continuation. JUnit makes a new test instance for each test, so it
     * starts at zero, and it adds up across the checks within one test.
     */
    private int done;

    /** Runs the check as the home screen does on resume (recommendations shown) and returns the dialog, if any. */
    private AlertDialog check(String tag) {
        // Each call builds a new, fully set-up activity, so a dialog from an earlier check cannot
        // be found again.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        AppUpdateLauncher.checkForUpdate(activity, () -> done++, true);
        // Without this idle, the transaction that adds the dialog fragment is still pending and
        // the tag lookup returns null.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        return dialog == null ? null : (AlertDialog) dialog.getDialog();
    }

    /** Developer overrides: the latest version and the minimum version, nothing revoked. */
    private void overrides(String latest, String minimum) {
        // commit() writes the values synchronously, so the next check reads them. The empty JSON
        // array leaves no version revoked.
        PreferenceHelper.getPreferences(app).edit()
                .putBoolean(app.getString(R.string.pref_key_overwrite_latest_version), true)
                .putString(app.getString(R.string.pref_key_dummy_latest_version), latest)
                .putBoolean(app.getString(R.string.pref_key_overwrite_remote_config), true)
                .putString(app.getString(R.string.pref_key_dummy_minimum_version), minimum)
                .putString(app.getString(R.string.pref_key_dummy_revoked_versions), "[]")
                .commit();
    }

    @Test
    public void upToDateGoesOnAtOnce() {
        // Neither dialog appears, and each of the two checks runs the continuation once, which
        // gives 2.
        assertNull(check("force_update"));
        assertNull(check("update_recommendation"));
        assertEquals(2, done);
    }

    @Test
    public void belowMinimumForcesTheUpdateThroughTheStore() {
        // Latest and minimum are both set far above the installed build, so the installed version
        // is below the minimum.
        overrides("9.9.9999.99", "9.9.9999.99");
        AlertDialog dialog = check("force_update");
        // A forced update holds back the continuation.
        assertEquals(0, done);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button starts an ACTION_VIEW intent for the store's details page of this
        // package.
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());
    }

    @Test
    public void newerVersionIsRecommendedOnceAndLaterSnoozesIt() {
        // An all-zero minimum leaves nothing below it, so only the newer latest version counts.
        overrides("9.9.9999.99", "0.0.0.0");
        AlertDialog dialog = check("update_recommendation");
        // Unlike the forced case, the continuation runs while the recommendation is still on
        // screen.
        assertEquals(1, done);
        // The neutral button dismisses the dialog and stores the next notice time.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        long nextNotice = PreferenceStore.get(app, app.getPackageName() + ".UPDATE_SUPPORT_PREF",
                app.getString(R.string.pref_key_next_notice_for_update), 0L);
        // 86400000 ms is one day (24 × 60 × 60 × 1000). The stored time must lie within one minute
        // of now plus one day.
        assertTrue(Math.abs(nextNotice - System.currentTimeMillis() - 86400000L) < 60000L);
        // A check inside the snooze shows nothing and just continues, which raises the count to 2.
        assertNull(check("update_recommendation"));
        assertEquals(2, done);
    }
}
