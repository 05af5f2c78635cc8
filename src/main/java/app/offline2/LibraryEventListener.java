/*
 * Reacts to download broadcasts and to the search view closing, for the offline library fragment.
 * A service-initialized message stops and drops the fragment's swipe-refresh indicator and reloads
 * the list. A finished download also reloads it, and a cancelled download clears its notification.
 * Closing the search view keeps the default behaviour.
 */
package app.offline2;

import android.content.Context;
import android.content.Intent;

import androidx.appcompat.widget.SearchView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import jp.co.ixnerex.cencplayerlib.offline.core.OfflineMessageReceiver;
import app.offline.OfflineUtil;

public final class LibraryEventListener implements SearchView.OnCloseListener, OfflineMessageReceiver.MessageListener {
    public final OfflineLibraryFragment fragment;

    public LibraryEventListener(OfflineLibraryFragment offlineLibraryFragment) {
        this.fragment = offlineLibraryFragment;
    }

    @Override // jp.co.ixnerex.cencplayerlib.offline.core.OfflineMessageReceiver.MessageListener
    public final void onMessage(Context context, Intent intent) {
        OfflineLibraryFragment offlineLibraryFragment = this.fragment;
        String broadcastExtra = "message_broadcast";
        // hasExtra is checked first so that equals is not called on a missing extra.
        if (intent.hasExtra(broadcastExtra) && intent.getStringExtra(broadcastExtra).equals("message_service_initialized")) {
            SwipeRefreshLayout swipeRefreshLayout = offlineLibraryFragment.refreshLayout;
            if (swipeRefreshLayout != null) {
                if (swipeRefreshLayout.isRefreshing()) {
                    swipeRefreshLayout.setRefreshing(false);
                }
                // Nulling the layout means the indicator is handled only on the first initialized
                // message.
                offlineLibraryFragment.refreshLayout = null;
            }
            offlineLibraryFragment.reloadItems();
        }
        String doneExtra = "message_download_done";
        // Done and cancelled are exclusive here: when both extras are present, only the reload
        // runs.
        if (intent.hasExtra(doneExtra)) {
            offlineLibraryFragment.reloadItems();
        } else {
            String canceledExtra = "message_download_canceled";
            if (intent.hasExtra(canceledExtra)) {
                // The extra carries the notification id; -1 is the fallback when it cannot be read
                // as an int.
                OfflineUtil.cancelNotification(context, intent.getIntExtra(canceledExtra, -1));
            }
        }
    }

    /**
     * Returning false lets the search view clear and collapse itself as usual.
     */
    @Override
    public final boolean onClose() {
        return false;
    }
}
