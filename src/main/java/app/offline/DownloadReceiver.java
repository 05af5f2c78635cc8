package app.offline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class DownloadReceiver extends BroadcastReceiver
{
    public final Listener listener;
    
    public DownloadReceiver(final Listener listener) {
        this.listener = listener;
    }
    
    @Override
    public final void onReceive(final Context context, final Intent intent) {
        // Any broadcast sets both flags when a listener is set. The intent's contents are never
        // read.
        if (this.listener != null) {
            // Signal the running download to stop
            DownloadState.cancelRequested = true;
            DownloadState.stopRequested = true;
        }
    }
    
    public interface Listener
    {
    }
}
