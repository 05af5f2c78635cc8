/*
 * Forwards a dialog button press to the owning dialog's callback. The which value fixed at
 * construction picks the path, not the pressed button: 0 calls onDialogRequested and any other
 * value calls onDialogCancelled. With a null callback the press does nothing.
 */
package app.offline2;

import android.content.DialogInterface;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int which;
    public final OfflineDialogFragment owner;

    public DialogClickListener(OfflineDialogFragment offlineDialogFragment, int which) {
        this.which = which;
        this.owner = offlineDialogFragment;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int button) {
        // The button argument passed by the dialog is ignored.
        switch (this.which) {
            case 0:
                OfflineDialogFragment offlineDialogFragment = this.owner;
                OfflineDialogFragment.Callback callback = offlineDialogFragment.callback;
                if (callback != null) {
                    callback.onDialogRequested(offlineDialogFragment);
                }
                return;
            default:
                OfflineDialogFragment offlineDialogFragment2 = this.owner;
                OfflineDialogFragment.Callback callback2 = offlineDialogFragment2.callback;
                if (callback2 != null) {
                    callback2.onDialogCancelled(offlineDialogFragment2);
                }
                return;
        }
    }
}
