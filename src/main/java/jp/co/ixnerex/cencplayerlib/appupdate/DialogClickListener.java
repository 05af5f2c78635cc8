/*
 * Shared click handler whose kind, fixed at construction, picks both how target is cast and what
 * happens. The four actions are opening the store from a force-update dialog, ticking a checkbox
 * preference, recording a storage choice, or finishing a player activity. A kind that does not
 * match target's type fails with ClassCastException at click time.
 */
package jp.co.ixnerex.cencplayerlib.appupdate;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.preference.CheckBoxPreference;
import androidx.preference.TwoStatePreference;

import jp.co.rapidplayer.R;

import dialog.StorageChoiceDialog;
import app.player.PlayerActivity;

public final class DialogClickListener implements DialogInterface.OnClickListener
{
    /**
     * 0 is force update, 1 checkbox, 2 storage choice, and any other value finishes the player.
     */
    public final int kind;
    public final Object target;

    public DialogClickListener(Object obj, int i) {
        this.kind = i;
        this.target = obj;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.kind) {
            case 0:
                UpdateDialogFragment.ForceUpdateDialog forceUpdateDialog = (UpdateDialogFragment.ForceUpdateDialog) this.target;
                forceUpdateDialog.openStoreUri(forceUpdateDialog.getString(R.string.update_store_uri));
                return;
            case 1:
                TwoStatePreference preference = (CheckBoxPreference) this.target;
                preference.setChecked(true);
                return;
            case 2:
                StorageChoiceDialog storageChoiceDialog = (StorageChoiceDialog) this.target;
                storageChoiceDialog.dismiss();
                Context activity = storageChoiceDialog.getActivity();
                SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(activity).edit();
                edit.putBoolean(activity.getString(R.string.pref_key_offline_initialized_destination_storage), true);
                // The clicked index i is saved as a string, e.g. choosing the second entry stores
                // "1", and the initialized flag records that a choice has been made.
                edit.putString(activity.getString(R.string.pref_key_offline_destination_storage), String.valueOf(i));
                edit.apply();
                Intent intent = new Intent();
                if (storageChoiceDialog.getArguments() != null) {
                    intent.putExtras(storageChoiceDialog.getArguments());
                }
                // The same index becomes the result code delivered to the target fragment, with
                // the dialog's arguments copied as extras; a target fragment must be set before
                // the dialog is shown.
                storageChoiceDialog.getTargetFragment().onActivityResult(storageChoiceDialog.getTargetRequestCode(), i, intent);
                return;
            default:
                PlayerActivity playerActivity = (PlayerActivity) this.target;
                playerActivity.finish();
                return;
        }
    }
}
