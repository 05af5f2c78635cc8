/*
 * Dialog click listener whose onClick ignores both arguments and does nothing.
 */
package app.offline.ui;

import android.content.DialogInterface;

public final class DialogDismissListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(final DialogInterface dialogInterface, final int n) {
    }
}
