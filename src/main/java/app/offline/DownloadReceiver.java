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
        // Only a change to a network on which downloads may not run stops them (the broadcast that
        // registration delivers at once does not); the listener lets them go on again.
        if (this.listener != null && !isInitialStickyBroadcast() && !this.listener.isNetworkAllowed(context)) {
            // Signal the running download to stop
            DownloadState.cancelRequested = true;
            DownloadState.stopRequested = true;
        }
    }
    
    public interface Listener
    {
        /** Whether downloads may run on the current network. */
        boolean isNetworkAllowed(Context context);
    }
}
