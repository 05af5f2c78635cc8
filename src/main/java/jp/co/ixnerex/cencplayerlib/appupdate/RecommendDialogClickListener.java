/*
 * Click handler for the three buttons of the recommend-update dialog. Kind 0 opens the configured
 * store URI, kind 1 puts off the next reminder by one day, and any other kind puts it off by seven
 * days.
 */
package jp.co.ixnerex.cencplayerlib.appupdate;

import android.content.DialogInterface;

import jp.co.rapidplayer.R;

public final class RecommendDialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final UpdateDialogFragment.RecommendUpdateDialog dialog;

    public RecommendDialogClickListener(UpdateDialogFragment.RecommendUpdateDialog recommendUpdateDialog, int i) {
        this.kind = i;
        this.dialog = recommendUpdateDialog;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        UpdateDialogFragment.RecommendUpdateDialog recommendUpdateDialog = this.dialog;
        switch (kind) {
            case 0:
                recommendUpdateDialog.openStoreUri(recommendUpdateDialog.getString(R.string.update_store_uri));
                return;
            case 1:
                // Putting off the reminder writes the next notice time that
                // UpdateChecker.nowIsTheTime compares with the current time.
                UpdateDialogFragment.RecommendUpdateDialog.scheduleNextNotice(recommendUpdateDialog.getContext(), 1);
                return;
            default:
                UpdateDialogFragment.RecommendUpdateDialog.scheduleNextNotice(recommendUpdateDialog.getContext(), 7);
                return;
        }
    }
}
