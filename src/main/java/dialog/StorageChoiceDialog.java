package dialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import jp.co.rapidplayer.R;
import jp.co.ixnerex.cencplayerlib.appupdate.DialogClickListener;

/**
 * Asks where downloads go (built-in storage or SD card); DialogClickListener kind 2 stores the
 * answer and hands it to the target fragment.
 */
public class StorageChoiceDialog extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.pref_title_destination_storage)
                .setItems(R.array.offline_destination_storage_entries, new DialogClickListener(this, 2))
                .create();
    }
}
