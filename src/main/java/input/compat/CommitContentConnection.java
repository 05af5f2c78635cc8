/*
 * Lets rich content sent by an input method, such as an image, reach an app-supplied listener
 * before the wrapped connection. Each commitContent call goes to the listener first, and it
 * reaches the underlying connection only when the listener returns false.
 */
package input.compat;

import android.os.Bundle;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputContentInfo;

import androidx.core.view.inputmethod.InputConnectionCompat;

public final class CommitContentConnection extends InputConnectionWrapper {
    public final InputConnectionCompat.OnCommitContentListener mListener;

    public CommitContentConnection(InputConnection inputConnection, InputConnectionCompat.OnCommitContentListener listener) {
        // Passing false makes the wrapper non-mutable, so its target stays the connection given
        // here.
        super(inputConnection, false);
        this.mListener = listener;
    }

    @Override
    public final boolean commitContent(InputContentInfo inputContentInfo, int i, Bundle bundle) {
        androidx.core.view.inputmethod.InputContentInfoCompat inputContentInfoCompat = androidx.core.view.inputmethod.InputContentInfoCompat.wrap(inputContentInfo);
        // The listener is called without a null check, so the constructor must be given a non-null
        // one.
        if (this.mListener.onCommitContent(inputContentInfoCompat, i, bundle)) {
            return true;
        }
        return super.commitContent(inputContentInfo, i, bundle);
    }
}
