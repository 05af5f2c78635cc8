/*
 * Routes several unrelated callbacks through one object. The kind given at construction decides
 * how the held target is cast, and each interface method assumes the target fits it. Download
 * broadcasts arrive in onMessage. That method either updates a detail screen, where it dismisses a
 * stale dialog, shows move results as toasts and shows system errors, or it refreshes rows of the
 * offline list by finding views tagged with an item id. The permission result path builds a
 * prompter around the home activity. Update-check failures and Remote Config values are passed
 * straight on to their targets.
 */
package callback;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.Display;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.exoplayer2.extractor.BinarySearchSeeker;
import com.google.android.exoplayer2.extractor.FlacStreamMetadata;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.RandomTrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionUtil;
import com.google.android.exoplayer2.video.VideoFrameReleaseHelper;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.SuccessContinuation;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.tasks.OnFailureListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

import jp.co.rapidplayer.R;
import jp.co.ixnerex.cencplayerlib.appupdate.checker.AppUpdateMain;
import jp.co.ixnerex.cencplayerlib.appupdate.checker.RemoteConfigCallback;
import jp.co.ixnerex.cencplayerlib.offline.DetailActivity;
import jp.co.ixnerex.cencplayerlib.offline.app.HomeActivity;
import jp.co.ixnerex.cencplayerlib.offline.core.OfflineMessageReceiver;

import dialog.DialogHost;

import app.offline.DownloadBroadcaster;
import app.offline.DownloadState;
import app.offline.OfflineUtil;

import app.offline2.OfflineDialogFragment;
import app.offline2.OfflineListFragment;

import permission.ModernPermissionPrompter;
import permission.PermissionPrompter;
import permission.PermissionRequest;

import app.offline.OfflineSettingsReader;

/**
 * Download messages and other results by kind, each working on the object target: 7 takes the download
 * messages for a DetailActivity and any other kind (9) those for an OfflineListFragment; 8 takes
 * the answer to the notification permission request; 6 passes the Remote Config values on to a
 * RemoteConfigCallback; a failed update check goes to AppUpdateMain.
 */
public final class MessageCallback implements
        OnFailureListener, ResultCallback, OfflineMessageReceiver.MessageListener,
        androidx.activity.result.ActivityResultCallback {
    /**
     * Fixed at construction, and only onMessage switches on it; the other callback methods cast
     * target without looking at kind.
     */
    public final int kind;
    /**
     * The single object every callback acts on; each method casts it directly, so its runtime type
     * must fit whichever method is invoked.
     */
    public final Object target;

    @Override
    public final void onMessage(Context context, Intent intent) {
        // Reused with two meanings: the message index in the detail branch, and the item id read
        // from the intent in the list branch.
        int intExtra;
        // A value of 7 handles broadcasts for a DetailActivity. Any other value handles them for
        // an OfflineListFragment, so the cast of target must match the value given to the constructor.
        switch (this.kind) {
            case 7:
                DetailActivity detailActivity = (DetailActivity) this.target;
                // When no move is recorded for this item, a dialog whose callbackId is 115 or 116
                // is dismissed before the broadcast is examined at all.
                if (DownloadState.moving.get(detailActivity.itemId) == null) {
                    OfflineDialogFragment offlineDialogFragment = detailActivity.dialog;
                    if (offlineDialogFragment != null && (115 == offlineDialogFragment.callbackId || 116 == offlineDialogFragment.callbackId)) {
                        DialogHost dialogHost = detailActivity.dialogFactory;
                        OfflineDialogFragment current = (OfflineDialogFragment) dialogHost.dialog;
                        if (current != null) {
                            // Any exception from dismiss is ignored so that the host's reference
                            // is still cleared afterwards.
                            try {
                                current.dismiss();
                            } catch (Exception unused) {
                            }
                            dialogHost.dialog = null;
                        }
                    }
                }
                // All three extras are required; a broadcast lacking any of them does nothing here
                // beyond the dismissal above.
                if (intent.hasExtra("message_broadcast") && intent.hasExtra("param_broadcast_for_detail") && intent.hasExtra("param_broadcast_id")) {
                    int intExtra2 = intent.getIntExtra("param_broadcast_id", -1);
                    // Ids of zero or below never pass, including the -1 default for a missing id,
                    // so only broadcasts aimed at this item go further.
                    if (intExtra2 > 0 && detailActivity.itemId == intExtra2) {
                        // The same dialog check repeats here because the first one only runs when
                        // no move is recorded; here the dialog is dismissed even while a move is
                        // still recorded.
                        OfflineDialogFragment offlineDialogFragment2 = detailActivity.dialog;
                        if (offlineDialogFragment2 != null && (115 == offlineDialogFragment2.callbackId || 116 == offlineDialogFragment2.callbackId)) {
                            DialogHost dialogHost2 = detailActivity.dialogFactory;
                            OfflineDialogFragment current2 = (OfflineDialogFragment) dialogHost2.dialog;
                            if (current2 != null) {
                                try {
                                    current2.dismiss();
                                } catch (Exception unused2) {
                                }
                                dialogHost2.dialog = null;
                            }
                        }
                        // For message keys listed in DetailActivity.messageKeys, queued
                        // broadcaster messages are dropped while holding the broadcaster
                        // instance's lock.
                        if (DetailActivity.messageKeys.contains(intent.getStringExtra("message_broadcast"))) {
                            DownloadBroadcaster downloadBroadcaster = DownloadBroadcaster.instance;
                            synchronized (downloadBroadcaster) {
                                downloadBroadcaster.messageQueue.clear();
                            }
                        }
                        String stringExtra = intent.getStringExtra("message_broadcast");
                        // Maps the broadcast message to the index handled below
                        intExtra = -1;
                        // The hash narrows the candidate and equals confirms it, so a colliding
                        // unknown string still leaves the index at -1 and reaches the default
                        // case, which does nothing.
                        switch (stringExtra.hashCode()) {
                            case -973609527:
                                if (stringExtra.equals("message_content_move_canceled")) {
                                    intExtra = 0;
                                    break;
                                }
                                break;
                            case 1094622386:
                                if (stringExtra.equals("message_content_move_done")) {
                                    intExtra = 1;
                                    break;
                                }
                                break;
                            case 2001335600:
                                if (stringExtra.equals("message_system_error")) {
                                    intExtra = 2;
                                    break;
                                }
                                break;
                            default:
                                break;
                        }
                        switch (intExtra) {
                            case 0:
                                // Each message format takes the item title as its only argument.
                                Toast.makeText(detailActivity, String.format(detailActivity.getString(R.string.offline_message_move_canceled), new Object[]{detailActivity.title}), Toast.LENGTH_SHORT).show();
                                return;
                            case 1:
                                Toast.makeText(detailActivity, String.format(detailActivity.getString(R.string.offline_message_moved), new Object[]{detailActivity.title}), Toast.LENGTH_SHORT).show();
                                // Only a completed move reloads the item views; a canceled move
                                // just shows the toast.
                                detailActivity.loadItemViews();
                                return;
                            case 2:
                                // The last recorded error is appended on its own line and then
                                // cleared, so the same error is not shown by a later system-error
                                // message.
                                String string = detailActivity.getString(R.string.offline_message_system_error) + "\n" + DownloadState.getLastError();
                                DownloadState.clearLastError();
                                detailActivity.dialogFactory.showError(string);
                                return;
                            default:
                                return;
                        }
                    }
                    return;
                }
                return;
            default:
                OfflineListFragment offlineListFragment = (OfflineListFragment) this.target;
                // Built fresh for each broadcast and filled only while the fragment is attached,
                // since getString needs one; when it stays empty the status fallback at the end of
                // the chain is skipped.
                Map<String, String> hashMap = new HashMap<>();
                if (offlineListFragment.isAdded()) {
                    hashMap.put("message_download_pending", offlineListFragment.getString(R.string.offline_message_pending));
                    hashMap.put("message_download_retry_waiting", offlineListFragment.getString(R.string.offline_message_retry_waiting));
                    hashMap.put("message_download_no_network", offlineListFragment.getString(R.string.offline_message_no_network));
                    hashMap.put("message_download_no_wifi", offlineListFragment.getString(R.string.offline_message_no_wifi_show_details));
                    hashMap.put("message_download_checking_license", offlineListFragment.getString(R.string.offline_message_checking_license));
                }
                // Once the service reports it is initialized, any running refresh spinner is
                // stopped and the reference dropped so later broadcasts leave it alone, then the
                // list is reloaded.
                if (intent.hasExtra("message_broadcast") && intent.getStringExtra("message_broadcast").equals("message_service_initialized")) {
                    SwipeRefreshLayout swipeRefreshLayout = offlineListFragment.refreshLayout;
                    if (swipeRefreshLayout != null) {
                        if (swipeRefreshLayout.isRefreshing()) {
                            swipeRefreshLayout.setRefreshing(false);
                        }
                        offlineListFragment.refreshLayout = null;
                    }
                    offlineListFragment.reloadItems();
                }
                // At most one branch of this chain runs per broadcast, in this order, so a
                // broadcast carrying a count is never also handled as progress.
                if (intent.hasExtra("message_download_count")) {
                    boolean paused;
                    // Without a context the settings cannot be read, so downloads are treated as
                    // paused.
                    if (context != null) {
                        paused = OfflineSettingsReader.getInstance(context.getApplicationContext()).isPaused();
                    } else {
                        paused = true;
                    }
                    // Only zero versus nonzero matters, and a missing count reads as 0, meaning
                    // nothing is downloading.
                    boolean hasDownloads = intent.getIntExtra("message_download_count", 0) != 0;
                    boolean hasChangedDownloadStatus = offlineListFragment.downloading != hasDownloads || offlineListFragment.paused != paused;
                    offlineListFragment.downloading = hasDownloads;
                    offlineListFragment.paused = paused;
                    // The menu is rebuilt only when downloading or paused actually changed; for
                    // example, going from 2 active downloads to 3 keeps downloading true and skips
                    // the rebuild.
                    if (hasChangedDownloadStatus) {
                        AppCompatActivity activity = (AppCompatActivity) offlineListFragment.getActivity();
                        if (activity != null) {
                            activity.invalidateOptionsMenu();
                        }
                    }
                } else if (intent.hasExtra("message_download_progress")) {
                    // Here intExtra is the item id, and row views are found by tags ending in it,
                    // such as tag_item_status12 for item 12.
                    intExtra = intent.getIntExtra("message_download_progress", -1);
                    long longExtra = intent.getLongExtra("param_download_progress_current", -1);
                    long longExtra2 = intent.getLongExtra("param_download_progress_total", -1);
                    if (context != null) {
                        TextView textView = (TextView) offlineListFragment.listView.findViewWithTag("tag_item_status" + intExtra);
                        TextView textView2 = (TextView) offlineListFragment.listView.findViewWithTag("tag_item_size" + intExtra);
                        // If either view is absent, the text update is skipped while the progress
                        // bar update below is still tried.
                        if (textView != null && textView2 != null) {
                            textView.setText(context.getString(R.string.offline_message_downloading));
                            // Missing current or total extras reach formatByteSize as -1.
                            textView2.setText(OfflineUtil.formatByteSize(2, longExtra) + " / " + OfflineUtil.formatByteSize(2, longExtra2));
                        }
                        ProgressBar progressBar = (ProgressBar) offlineListFragment.listView.findViewWithTag("tag_item_progress" + intExtra);
                        TextView rateView = (TextView) offlineListFragment.listView.findViewWithTag("tag_item_rate" + intExtra);
                        if (progressBar != null && rateView != null) {
                            // The bar gets the percentage truncated to an int, and the label is
                            // cut to one decimal place; for example, 37.46 sets the bar to 37 and
                            // shows 37.4%.
                            double percentage = OfflineUtil.calculatePercent(longExtra, longExtra2);
                            progressBar.setProgress((int) percentage);
                            rateView.setText(new BigDecimal(String.valueOf(percentage)).setScale(1, RoundingMode.DOWN).toPlainString() + "%");
                        }
                    }
                } else if (intent.hasExtra("message_download_pending") || intent.hasExtra("message_download_allow_playback") || intent.hasExtra("message_download_done")) {
                    // These messages trigger a full reload rather than an update of a single row.
                    offlineListFragment.reloadItems();
                } else if (intent.hasExtra("message_download_canceled")) {
                    // The value carried by the canceled extra is handed to
                    // OfflineUtil.cancelNotification before the list reloads.
                    OfflineUtil.cancelNotification(context, intent.getIntExtra("message_download_canceled", -1));
                    offlineListFragment.reloadItems();
                } else if (!hashMap.isEmpty()) {
                    // Every key present in the intent sets the status text of the row tagged with
                    // its value, so one intent could update several rows.
                    for (String str : hashMap.keySet()) {
                        if (intent.hasExtra(str)) {
                            intExtra = intent.getIntExtra(str, -1);
                            TextView textView = (TextView) offlineListFragment.listView.findViewWithTag("tag_item_status" + intExtra);
                            if (textView != null) {
                                textView.setText(hashMap.get(str));
                            }
                        }
                    }
                }
                return;
        }
    }

    @Override
    public final void onActivityResult(Object obj) {
        // The result object is the granted flag, and target must be a PermissionRequest whose host
        // is a HomeActivity.NotificationPermissionHandler.
        PermissionRequest permissionRequest = (PermissionRequest) this.target;
        Boolean bool = (Boolean) obj;
        PermissionPrompter prompter;
        // Below API 33 no prompter is built, and the request is completed with true straight away.
        if (Build.VERSION.SDK_INT >= 33) {
            HomeActivity homeActivity;
            int i;
            if (Build.VERSION.SDK_INT < 26) {
                homeActivity = ((HomeActivity.NotificationPermissionHandler) permissionRequest.host).outer;
                prompter = new PermissionPrompter.Legacy(homeActivity);
            } else {
                prompter = new ModernPermissionPrompter(((HomeActivity.NotificationPermissionHandler) permissionRequest.host).outer);
            }
            // On denial both paths return before complete is called, leaving the request open. The
            // rationale is shown (passing true) when the activity reports that a rationale for
            // POST_NOTIFICATIONS should be shown; otherwise the denial is shown.
            if (!bool.booleanValue()) {
                Activity activity = ((HomeActivity.NotificationPermissionHandler) permissionRequest.host).outer;
                if (Build.VERSION.SDK_INT >= 23) {
                    i = 1;
                } else {
                    i = 0;
                }
                // The value of i decides whether shouldShowRequestPermissionRationale is asked at
                // all; when i is 0 the result is false and the denial path is taken.
                if (i != 0 ? activity.shouldShowRequestPermissionRationale("android.permission.POST_NOTIFICATIONS") : false) {
                    prompter.showRationale(permissionRequest, true);
                    return;
                } else {
                    prompter.showDenied(permissionRequest);
                    return;
                }
            }
            // On grant the prompter is told first, then the request is completed below.
            prompter.onGranted();
        }
        permissionRequest.complete(true);
    }

    @Override
    public final void onFailure(Exception exception) {
        // The target instance and the exception both go to AppUpdateMain's static failure handler.
        AppUpdateMain.handleUpdateFailure((AppUpdateMain) this.target, exception);
    }

    /** Kind 6: the Remote Config values go on to the RemoteConfigCallback held as target. */
    @Override
    public final void onResult(String minimumVersion, String revokedVersions) {
        ((RemoteConfigCallback) this.target).onResult(minimumVersion, revokedVersions);
    }

    /**
     * kind picks the callback and target is the object it acts on. Their types must match or the
     * casts above fail.
     */
    public MessageCallback(Object obj, int i) {
        // Nothing checks here that kind and the target's type agree; a mismatch only shows once
        // the callback fires.
        this.kind = i;
        this.target = obj;
    }
}
