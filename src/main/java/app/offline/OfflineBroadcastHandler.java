/*
 * Listens for broadcast intents, switches on their "message_broadcast" string, and acts through
 * the given fragment: its dialogController shows dialogs, its listener gets progress and download
 * callbacks, and its database supplies content paths. Cases that build a custom dialog seed
 * OfflineDialogFragment.Builder with the current dialog and store the shown result back in
 * dialogs.dialog, so the controller tracks one dialog at a time. It shares DownloadBroadcaster's
 * message queue, DownloadState's error list and fragment.positions with other code.
 */
package app.offline;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import dialog.DialogHost;
import app.offline2.OfflineDialogFragment;
import app.params.OfflinePartReceiver;
import jp.co.rapidplayer.R;
import jp.co.ixnerex.cencplayerlib.offline.core.ContentMetadataStore;
import jp.co.ixnerex.cencplayerlib.offline.core.OfflineContentFragment;
import jp.co.ixnerex.cencplayerlib.offline.core.OfflineContentHelper;
import jp.co.ixnerex.cencplayerlib.offline.core.OfflineMessageReceiver;

/**
 * Turns offline broadcasts into dialogs and listener calls on the given fragment. Every broadcast
 * carrying message_broadcast ends with listener.onInitializeRequired(), including unknown messages.
 */
public final class OfflineBroadcastHandler implements OfflineMessageReceiver.MessageListener, OfflinePartReceiver.Listener {
    /**
     * Every case works through this fragment: its dialog controller, listener, database, context
     * and positions.
     */
    public final OfflineContentFragment fragment;

    public OfflineBroadcastHandler(OfflineContentFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onMessage(Context context, Intent intent) {
        // Intents without the key return here, so they do not reach the final onInitializeRequired
        // call either.
        if (!intent.hasExtra("message_broadcast")) {
            return;
        }

        // Reset messages clear the broadcaster's queue before the switch runs. The lock is the
        // cache instance itself, so other code touching entries must synchronize on it too.
        if (OfflineContentFragment.messageKeys.contains(intent.getStringExtra("message_broadcast"))) {
            DownloadBroadcaster cache = DownloadBroadcaster.instance;
            synchronized (cache) {
                cache.messageQueue.clear();
            }
        }

        String message = intent.getStringExtra("message_broadcast");
        switch (message) {
            case "message_error_no_network": {
                fragment.dialogController.showNoNetwork();
                break;
            }
            case "message_retake_license_done": {
                // The builder starts from the dialog currently held by the controller, and the
                // newly shown dialog replaces it in dialogs.dialog.
                DialogHost dialogs = fragment.dialogController;
                Context hostContext = (Context) dialogs.context;
                OfflineDialogFragment current = (OfflineDialogFragment) dialogs.dialog;
                FragmentManager fragmentManager = dialogs.fragmentManager;
                Fragment target = (Fragment) dialogs.fragment;
                OfflineDialogFragment.Builder builder = new OfflineDialogFragment.Builder(current);
                builder.message = hostContext.getString(R.string.offline_message_retake_license_completed);
                builder.pendingText = hostContext.getString(R.string.offline_dialog_close);
                builder.targetFragment = target;
                dialogs.dialog = builder.show(fragmentManager);
                // Progress is hidden only after the completion dialog has been shown; a null
                // listener is skipped.
                OfflineContentFragment.OfflineListener listener = fragment.listener;
                if (null != listener) {
                    listener.hideProgress();
                }
                break;
            }
            case "message_now_downloading": {
                DialogHost dialogs = fragment.dialogController;
                Context hostContext = (Context) dialogs.context;
                OfflineDialogFragment current = (OfflineDialogFragment) dialogs.dialog;
                FragmentManager fragmentManager = dialogs.fragmentManager;
                Fragment target = (Fragment) dialogs.fragment;
                OfflineDialogFragment.Builder builder = new OfflineDialogFragment.Builder(current);
                builder.title = hostContext.getString(R.string.offline_dialog_error);
                builder.message = hostContext.getString(R.string.offline_message_downloading_now);
                builder.pendingText = hostContext.getString(R.string.offline_dialog_close);
                builder.targetFragment = target;
                dialogs.dialog = builder.show(fragmentManager);
            }
            // ダイアログ表示後はダウンロードページへの遷移も続けて行う.
            case "message_to_download_page": {
                OfflineContentFragment.OfflineListener listener = fragment.listener;
                if (null != listener) {
                    listener.onDownloadsChanged();
                }
                break;
            }
            case "message_service_initialize_error":
            case "message_system_error": {
                // Runs only when an error is queued. The text is a localized header, a newline,
                // then the last error; "System error" is used when context is null. The error is
                // cleared before showing, so a repeated broadcast shows nothing more.
                if (!DownloadState.errorMessages.isEmpty()) {
                    String text = new StringBuilder()
                            .append(context == null ? "System error"
                            : context.getString(R.string.offline_message_system_error)).append("\n").append(DownloadState.getLastError())
                            .toString();
                    DownloadState.clearLastError();
                    fragment.dialogController.showSystemError(text);
                }
                break;
            }
            case "message_error_out_of_disk_space": {
                fragment.dialogController.showOutOfDiskSpaceError();
                break;
            }
            case "message_error_no_wifi": {
                fragment.dialogController.showNoWifiError();
                break;
            }
            case "message_prepare_download_done": {
                DialogHost dialogs = fragment.dialogController;
                // Dismiss failures are swallowed, and the reference is cleared in either case so
                // no stale dialog is kept.
                if ((OfflineDialogFragment) dialogs.dialog != null) {
                    try {
                        ((OfflineDialogFragment) dialogs.dialog).dismiss();
                    } catch (Exception e) {
                        // 閉じられなくても無視する.
                    }
                    dialogs.dialog = null;
                }
                OfflineContentFragment.OfflineListener listener = fragment.listener;
                if (null != listener) {
                    listener.onDownloadsChanged();
                }
                break;
            }
            case "message_now_moving": {
                OfflineContentFragment.OfflineListener listener = fragment.listener;
                if (null != listener) {
                    listener.hideProgress();
                }
                // Progress is hidden first, then the moving dialog is shown.
                fragment.dialogController.showMovingDialog();
                break;
            }
            case "message_pending_2gb_limit": {
                // Without a broadcast id, the message is ignored apart from the final initialize
                // callback.
                if (intent.hasExtra("param_broadcast_id")) {
                    fragment.dialogController.showPendingLimitDialog(intent.getIntExtra("param_broadcast_id", -1));
                }
                break;
            }
            case "message_confirm_play": {
                if (intent.hasExtra("param_broadcast_id")) {
                    OfflineContentFragment.OfflineListener listener = fragment.listener;
                    if (null != listener) {
                        listener.hideProgress();
                    }
                    int contentId = intent.getIntExtra("param_broadcast_id", -1);
                    // Finds the stored path and storage location of the content. With no matching
                    // row, path is "" and location 0.
                    Cursor cursor = fragment.database.rawQuery("select path, location from library where _id=?;",
                            new String[]{String.valueOf(contentId)});
                    String path;
                    int location = 0;
                    if (cursor.moveToFirst()) {
                        path = cursor.getString(0);
                        location = cursor.getInt(1);
                    } else {
                        path = "";
                    }
                    cursor.close();
                    // Parcel directory is the offline directory for that location plus "/" plus
                    // the stored path.
                    String parcelPath = OfflineContentHelper.getOfflineDir(fragment.getContext(), location) + "/" + path;
                    String title = "";
                    MediaParcel parcel = new MediaParcel();
                    // Title order: parcel metadata "title", then the stored metadata description
                    // when that is empty or null, then a single space when it is still null. If
                    // the parcel fails to load, the title stays "".
                    if (parcel.load(parcelPath)) {
                        title = parcel.getMetadataString("title");
                        if (TextUtils.isEmpty(title)) {
                            ContentMetadataStore.ContentMetadata entry = ContentMetadataStore.loadMetadata(fragment.getContext(), contentId);
                            if (entry != null) {
                                title = entry.describe();
                            }
                        }
                        if (title == null) {
                            title = " ";
                        }
                    }
                    DialogHost dialogs = fragment.dialogController;
                    Context hostContext = (Context) dialogs.context;
                    OfflineDialogFragment current = (OfflineDialogFragment) dialogs.dialog;
                    FragmentManager fragmentManager = dialogs.fragmentManager;
                    Fragment target = (Fragment) dialogs.fragment;
                    OfflineDialogFragment.Builder builder = new OfflineDialogFragment.Builder(current);
                    // The content id travels with the dialog as callbackId, so the dialog's result
                    // can name the content to play.
                    builder.requestId = 101;
                    builder.callbackId = contentId;
                    builder.title = title;
                    builder.message = hostContext.getString(R.string.offline_dialog_content_downloaded_message);
                    builder.okText = hostContext.getString(R.string.offline_dialog_play);
                    builder.pendingText = hostContext.getString(R.string.offline_dialog_close);
                    builder.targetFragment = target;
                    dialogs.dialog = builder.show(fragmentManager);
                }
                break;
            }
            case "message_service_initialized": {
                // Marks the fragment's service as ready; no dialog is involved.
                fragment.setServiceReady(true);
                break;
            }
            case "message_error_4gb_limit": {
                fragment.dialogController.showLimit4gbExceeded();
                break;
            }
            case "message_confirm_overwrite_or_play": {
                if (intent.hasExtra("param_broadcast_ids")) {
                    OfflineContentFragment.OfflineListener listener = fragment.listener;
                    if (null != listener) {
                        listener.hideProgress();
                    }
                    String title = intent.getStringExtra("param_broadcast_title");
                    // Each id is mapped to its library path, with "" when no row exists. paths[i]
                    // and ids[i] share an index.
                    int[] ids = intent.getIntArrayExtra("param_broadcast_ids");
                    int count = ids.length;
                    String[] paths = new String[count];
                    for (int i = 0; i < ids.length; i++) {
                        Cursor cursor = fragment.database.rawQuery("select path from library where _id=?",
                                new String[]{String.valueOf(ids[i])});
                        String path = cursor.moveToFirst() ? cursor.getString(0) : "";
                        cursor.close();
                        paths[i] = path;
                    }
                    // positions keeps the ids in the same order as the choices, so choice i
                    // corresponds to positions[i].
                    fragment.positions = ids;
                    DialogHost dialogs = fragment.dialogController;
                    Context hostContext = (Context) dialogs.context;
                    OfflineDialogFragment current = (OfflineDialogFragment) dialogs.dialog;
                    FragmentManager fragmentManager = dialogs.fragmentManager;
                    Fragment target = (Fragment) dialogs.fragment;
                    OfflineDialogFragment.Builder builder = new OfflineDialogFragment.Builder(current);
                    builder.requestId = 102;
                    builder.title = title;
                    builder.okText = hostContext.getString(R.string.offline_dialog_play);
                    builder.pendingText = hostContext.getString(R.string.offline_dialog_overwrite);
                    // A single match gets callbackId 0, its only index, and no choice list.
                    // Several matches get the folder-selection message with the paths as choices.
                    if (1 == count) {
                        builder.callbackId = 0;
                        builder.message = hostContext.getString(R.string.offline_dialog_content_downloaded_overwrite_message);
                    } else {
                        builder.message = hostContext.getString(R.string.offline_dialog_content_downloaded_overwrite_select_folder_message);
                        builder.choices = paths;
                    }
                    builder.targetFragment = target;
                    dialogs.dialog = builder.show(fragmentManager);
                }
                break;
            }
            default:
                break;
        }

        // Reached after every message that carries the key, whether handled or not, because each
        // case only breaks out of the switch.
        OfflineContentFragment.OfflineListener listener = fragment.listener;
        if (null != listener) {
            listener.onInitializeRequired();
        }
    }

}
