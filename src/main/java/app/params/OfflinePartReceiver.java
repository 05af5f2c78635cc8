/*
 * Listens on the local broadcast action "offline_part" and hands the AppParams carried in the
 * app_params extra to its owner's offline content fragment. Registration happens in the
 * constructor, so creating an instance starts delivery. If the fragment's service is not yet ready
 * the params are parked in pendingRequest; otherwise handleRequest runs them at once.
 */
package app.params;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.offline.OfflineBroadcastHandler;
import jp.co.ixnerex.cencplayerlib.offline.core.OfflineContentFragment;

public final class OfflinePartReceiver extends BroadcastReceiver {
	public final LocalBroadcastManager localBroadcaster;
	public final Listener owner;

	public interface Listener {
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		// The cast holds because the constructor accepts only an OfflineBroadcastHandler.
		OfflineBroadcastHandler downloadManager = (OfflineBroadcastHandler) owner;
		ArrayList<String> ids = OfflineContentFragment.messageKeys;
		OfflineContentFragment controller = downloadManager.fragment;
		if (intent.hasExtra("app_params")) {
			AppParams params = (AppParams) intent.getSerializableExtra("app_params");
			// Broadcasts that arrive while the fragment is not added are dropped.
			if (controller.isAdded()) {
				// Params arriving before the session is ready are kept for later
				if (!controller.serviceReady) {
					controller.pendingRequest = params;
				} else {
					controller.handleRequest(params);
				}
			}
		}
	}

	public OfflinePartReceiver(Context context, OfflineBroadcastHandler listener) {
		owner = listener;
		localBroadcaster = LocalBroadcastManager.getInstance(context.getApplicationContext());
		localBroadcaster.registerReceiver(this, new IntentFilter("offline_part"));
	}
}
