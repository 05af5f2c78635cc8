/*
 * Checks what the buttons of the offline dialogs do, using the dialogs shown by an
 * OfflineContentFragment's dialogController on a fresh activity. setUp inserts one library row
 * with cause 12 and adds its id to DownloadState.preservedIds. Each test presses one button and
 * then reads that row, the started service or activity, and preservedIds. press idles the main
 * looper both before and after the click, so the dialog is shown and the work its handler posts
 * has run.
 */
package dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.offline.DatabaseHelper;
import app.offline.DownloadState;
import app.offline2.OfflineDialogFragment;
import jp.co.ixnerex.cencplayerlib.offline.core.OfflineContentFragment;
import jp.co.ixnerex.cencplayerlib.offline.service.PrepareDownloadService;

@RunWith(RobolectricTestRunner.class)
public class DialogHostTest {
    private ActivityController<AppCompatActivity> screen;
    private AppCompatActivity activity;
    private OfflineContentFragment fragment;
    private SQLiteDatabase db;
    private int id;

    @Before
    public void setUp() {
        // Both statics live beyond a single test, so they are cleared first.
        DatabaseHelper.instance = null;
        DownloadState.preservedIds.clear();
        screen = Robolectric.buildActivity(AppCompatActivity.class).setup();
        activity = screen.get();
        fragment = new OfflineContentFragment();
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "OfflineContentFragment").commitNow();
        // The controller's start has run the library's initialisation (InitializeServiceTest).
        shadowOf(activity.getApplication()).clearStartedServices();
        db = DatabaseHelper.getInstance(activity).getWritableDatabase();
        // Only one row is inserted, so the select that follows reads its _id.
        db.execSQL("insert into library(universal_name, revision, path, location, title, create_date) values('v_1', '1', 'v_1', 1, 't', 'c');");
        // A nonzero cause is set so the continue test can see it reset to 0.
        db.execSQL("update library set cause=12");
        Cursor c = db.rawQuery("select _id from library", new String[0]);
        c.moveToFirst();
        id = c.getInt(0);
        c.close();
        // The id is preserved so the cancel test can see it removed.
        DownloadState.preservedIds.add(id);
    }

    /** The screen closes, and its controller stops listening for offline messages. */
    @After
    public void tearDown() {
        // Closing takes the activity down, so the next test starts from a new screen.
        screen.close();
    }

    private void press(OfflineDialogFragment dialog, int button) {
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String row() {
        Cursor c = db.rawQuery("select status, cause, path from library where _id=?", new String[]{String.valueOf(id)});
        c.moveToFirst();
        // The row comes out as status, cause and path joined by commas, for example "0,0,v_1".
        String row = c.getInt(0) + "," + c.getInt(1) + "," + c.getString(2);
        c.close();
        return row;
    }

    /** Continuing past the 2 GB notice clears the cause and prepares the download of that row again. */
    @Test
    public void pendingLimitContinueRestartsThePreparation() {
        // Continue is expected to reset status and cause to 0, keep the path, and start
        // PrepareDownloadService with this row's id as extra_content_id.
        press(fragment.dialogController.showPendingLimitDialog(id), DialogInterface.BUTTON_POSITIVE);
        assertEquals("0,0,v_1", row());
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(PrepareDownloadService.class.getName(), started.getComponent().getClassName());
        assertEquals(id, started.getIntExtra("extra_content_id", -1));
    }

    /** Giving up marks the row failed under a new path and lets initialisation drop it. */
    @Test
    public void pendingLimitCancelFailsTheRow() {
        press(fragment.dialogController.showPendingLimitDialog(id), DialogInterface.BUTTON_NEGATIVE);
        // Cancel is expected to set status 4 and move the row off path v_1. Its id must also leave
        // preservedIds, so initialisation can drop the row.
        assertEquals("4", row().split(",")[0]);
        assertFalse(row().endsWith(",v_1"));
        assertFalse(DownloadState.preservedIds.contains(id));
    }

    /** The date and time notice opens the system settings. */
    @Test
    public void dateTimeSettingsOpenTheSystemSettings() {
        press(fragment.dialogController.showDateTimeSettings(), DialogInterface.BUTTON_POSITIVE);
        // The positive button must start an activity for ACTION_DATE_SETTINGS.
        assertEquals(Settings.ACTION_DATE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
