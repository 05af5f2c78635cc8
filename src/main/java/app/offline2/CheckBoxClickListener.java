/*
 * Copies a checkbox's state into its dialog's checked field on each click, so the dialog can read
 * the latest choice.
 */
package app.offline2;

import android.view.View;
import android.widget.CheckBox;

public final class CheckBoxClickListener implements View.OnClickListener {
    public final OfflineDialogFragment owner;
    public final CheckBox checkBox;

    public CheckBoxClickListener(OfflineDialogFragment offlineDialogFragment, CheckBox checkBox) {
        this.owner = offlineDialogFragment;
        this.checkBox = checkBox;
    }

    /**
     * isChecked is read after the click has toggled the box, so the stored value is the new state.
     */
    @Override
    public final void onClick(View view) {
        OfflineDialogFragment offlineDialogFragment = this.owner;
        offlineDialogFragment.checked = this.checkBox.isChecked();
    }
}
