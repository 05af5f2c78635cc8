/*
 * Opens SettingsActivity under Robolectric and works its preference screens as a user would: rows
 * are found by title or summary through the list's PreferenceGroupAdapter, clicked through their
 * item views, and dialogs are answered by button, with the main looper idled after each step. The
 * results are then read back through the readers that the rest of the app uses, such as
 * OfflineSettingsReader, DownloadNetwork, PreferenceHelper and UpdateChecker, so each test proves
 * a value lands where its reader looks. controller holds the activity opened by open(), and every
 * helper reaches the shown fragment through it, so open() must run before any of them.
 */
package jp.co.ixnerex.cencplayerlib.offline.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroupAdapter;
import androidx.preference.TwoStatePreference;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.offline.DownloadNetwork;
import app.offline.OfflineSettingsReader;
import devsupport.PreferenceHelper;
import jp.co.ixnerex.cencplayerlib.appupdate.UpdateChecker;
import jp.co.ixnerex.cencplayerlib.appupdate.checker.AppUpdateDummy;
import jp.co.ixnerex.cencplayerlib.utility.devmode.DevOptionsFragment;
import jp.co.rapidplayer.R;
import preferences.PreferenceStore;
import prefs.PreferenceWriter;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled by the update callback in checkForUpdate, in the order the decisions arrive.
     */
    private final List<String> decisions = new ArrayList<>();
    private ActivityController<SettingsActivity> controller;

    /** J6: the settings show their values; stop, multiple download and destination go where the download service reads them. */
    @Test
    public void settingsAreSavedWhereTheDownloadServiceReadsThem() {
        // A removable, mounted storage gives the destination dialog a second choice to pick.
        ShadowEnvironment.setExternalStorageRemovable(context.getExternalFilesDir(null), true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open();
        // In a fresh preference store both switches start off.
        assertFalse(((TwoStatePreference) row("Stop downloading")).isChecked());
        assertFalse(((TwoStatePreference) row("Download several items at once")).isChecked());

        click("Stop downloading");
        assertTrue(OfflineSettingsReader.getInstance(context).isStopped());
        click("Download several items at once");
        assertTrue(OfflineSettingsReader.getInstance(context).isMultipleDownloadEnabled());
        // A second click turns stop off again, so each click toggles the stored value.
        click("Stop downloading");
        assertFalse(OfflineSettingsReader.getInstance(context).isStopped());

        click("Download destination");
        // Position 1 should be stored as "1"; the default "0" in the read makes an unsaved value
        // fail the assert.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1", PreferenceManager.getDefaultSharedPreferences(context)
                .getString(context.getString(R.string.pref_key_offline_destination_storage), "0"));
    }

    /** The mobile network's confirm dialog: Cancel keeps it off, OK turns it on; turning it off asks nothing. */
    @Test
    public void mobileNetworkIsAllowedOnlyAfterTheConfirmDialogsOk() {
        open();
        TwoStatePreference mobile = (TwoStatePreference) row("Download over mobile network");

        click("Download over mobile network");
        answer(DialogInterface.BUTTON_NEGATIVE);
        // Cancel leaves both the switch and the stored permission off.
        assertFalse(mobile.isChecked());
        assertFalse(DownloadNetwork.isMobileNetworkAllowed(context));

        click("Download over mobile network");
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(mobile.isChecked());
        assertTrue(DownloadNetwork.isMobileNetworkAllowed(context));

        Dialog confirm = ShadowDialog.getLatestDialog();
        click("Download over mobile network");
        // Turning the switch off opens no new dialog, so the latest dialog is still the confirm
        // dialog from before.
        assertEquals(confirm, ShadowDialog.getLatestDialog());
        assertFalse(DownloadNetwork.isMobileNetworkAllowed(context));
    }

    /** The developer category shows while developer options are on: the version row turns them on, its switch off. */
    @Test
    public void developerCategoryFollowsTheDeveloperOptions() {
        open();
        // row() returns null while developer options are off, because the category is not on the
        // screen.
        assertNull(row("Developer options"));

        click(versionRow());
        assertTrue(PreferenceHelper.isDevOptionsEnabled(context));
        // The category appears only after pause and resume, so the screen is rebuilt on resume and
        // not at the click.
        resume();
        assertNotNull(row("Developer options"));
        assertTrue(((TwoStatePreference) row("Use developer options")).isChecked());

        click(row("Use developer options"));
        assertFalse(PreferenceHelper.isDevOptionsEnabled(context));
        resume();
        assertNull(row("Developer options"));
    }

    /** J7: the developer screen opens from the category; its options are saved in the developer preferences and steer the update check; reset clears the snooze. */
    @Test
    public void developerOptionsSteerTheUpdateCheck() {
        // Turns developer options on in the developer preferences before opening, so the category
        // is there from the start.
        PreferenceWriter.put(context, PreferenceHelper.getPreferences(context), context.getString(R.string.pref_key_use_dev_options), true);
        // Name of the preference file read by the update check; package name plus
        // ".UPDATE_SUPPORT_PREF".
        String updateFile = context.getPackageName() + ".UPDATE_SUPPORT_PREF";
        open();
        click("Open DevOptions");
        assertTrue(fragment() instanceof DevOptionsFragment);

        click("Overwrite latest version");
        click("Overwrite remote config");
        assertTrue(PreferenceHelper.getBoolean(context, context.getString(R.string.pref_key_overwrite_latest_version)));
        assertTrue(PreferenceHelper.getBoolean(context, context.getString(R.string.pref_key_overwrite_remote_config)));

        enter("Dummy minimum version", "0.0.0.0");
        checkForUpdate();
        enter("Dummy minimum version", "1.2.4567.89");
        checkForUpdate();
        assertEquals("1.2.4567.89", PreferenceHelper.getStringValue(context, context.getString(R.string.pref_key_dummy_minimum_version), null));
        assertEquals(List.of("recommend", "force"), decisions);

        // Puts the next notice one day ahead (86400000 ms = 24 h); the reset row must make the
        // check due again.
        PreferenceStore.put(context, updateFile, context.getString(R.string.pref_key_next_notice_for_update), System.currentTimeMillis() + 86400000L);
        click("Reset next notice");
        assertTrue(UpdateChecker.nowIsTheTime(context));
    }

    /** The update check that reads the developer preferences' dummy versions, as the app update check does. */
    private void checkForUpdate() {
        // Runs the dummy checker against the settings activity, so the answer follows the values
        // just saved.
        new AppUpdateDummy(context, new UpdateChecker.UpdateCallback() {
            @Override public void onRecommend() { decisions.add("recommend"); }
            @Override public void onNoUpdate() { decisions.add("none"); }
            @Override public void onForceUpdate() { decisions.add("force"); }
        }).checkAndUpdate(controller.get());
    }

    private void enter(String row, String text) {
        click(row);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(android.R.id.edit)).setText(text);
        // OK saves the text typed into the dialog's android.R.id.edit field.
        answer(DialogInterface.BUTTON_POSITIVE);
    }

    private void open() {
        controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        // Idling commits the fragment transactions, so the preference list is built before rows
        // are looked up.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void resume() {
        // Pause then resume, which is what rebuilds the screen in the developer category test.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private PreferenceFragmentCompat fragment() {
        // The fragment in offline_settings_frame; after "Open DevOptions" it is the developer
        // screen, so helpers follow whichever screen is shown.
        return (PreferenceFragmentCompat) controller.get().getSupportFragmentManager().findFragmentById(R.id.offline_settings_frame);
    }

    /** The row of the shown screen with that title or summary, or null. */
    private Preference row(String text) {
        PreferenceGroupAdapter adapter = (PreferenceGroupAdapter) fragment().getListView().getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            Preference preference = adapter.getItem(i);
            // String.valueOf turns a missing title or summary into "null" instead of throwing, and
            // the first row that matches wins.
            if (text.equals(String.valueOf(preference.getTitle())) || text.equals(String.valueOf(preference.getSummary()))) {
                return preference;
            }
        }
        return null;
    }

    /** The app version row: the one in the "App version" category. */
    private Preference versionRow() {
        PreferenceGroupAdapter adapter = (PreferenceGroupAdapter) fragment().getListView().getAdapter();
        // The version row is the item just below the "App version" category, at that category's
        // position + 1.
        return adapter.getItem(adapter.getPreferenceAdapterPosition(row("App version")) + 1);
    }

    private void click(String text) {
        click(row(text));
    }

    /** Clicks the row's view as a user does, scrolled into view first. */
    private void click(Preference preference) {
        RecyclerView list = fragment().getListView();
        int position = ((PreferenceGroupAdapter) list.getAdapter()).getPreferenceAdapterPosition(preference);
        // Rows off screen have no view holder, so the list is scrolled and laid out before the
        // holder is looked up.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Idling lets the click's listener and any dialog dismissal finish before the next assert.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
