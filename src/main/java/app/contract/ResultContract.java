/*
 * Describes a request that builds an Intent from an input and turns the returned result code and
 * Intent into an output of type O.
 */
package app.contract;

import android.annotation.SuppressLint;
import android.content.Intent;

import androidx.activity.ComponentActivity;

public abstract class ResultContract<I, O> {

    public static final class SyncResult<T> {
        @SuppressLint({"UnknownNullness"})
        public final T value;

        public SyncResult(@SuppressLint({"UnknownNullness"}) T value) {
            this.value = value;
        }
    }

    public SyncResult getSynchronousResult(ComponentActivity context, @SuppressLint({"UnknownNullness"}) Object input) {
        // Null by default: no ready answer, so the Intent path is taken.
        return null;
    }

    public abstract Intent createIntent(@SuppressLint({"UnknownNullness"}) Object input);

    @SuppressLint({"UnknownNullness"})
    public abstract O parseResult(int resultCode, Intent intent);
}
