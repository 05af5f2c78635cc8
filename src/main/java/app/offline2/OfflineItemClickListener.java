/*
 * Handles taps on rows of two offline lists, and action picks the path: 0 for
 * OfflineDownloadAdapter rows holding OfflineLibraryItem, any other value for
 * OfflineLibraryAdapter rows holding OfflineItem. Both paths first stop on a just-cancelled job,
 * or on selection mode, where the tap only toggles the row's check. They then require a context
 * and pass the date/time settings check. Last, based on the item's flags, its media type (2 or 1,
 * others rejected with a toast) and the playback time left from OfflineLicenseUtils, they start
 * playback, open a browse intent, remove the entry through the fragment's refresh listener, or
 * show a dialog through the fragment's action controller.
 */
package app.offline2;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import jp.co.rapidplayer.R;

import dialog.DialogHost;
import app.offline.DownloadNetwork;
import app.offline.DownloadState;
import app.offline.OfflineLicenseUtils;
import app.offline.OfflineUtil;
import offline.OfflineRefreshListener;
import jp.co.ixnerex.cencplayerlib.offline.core.ContentMetadataStore;
import jp.co.ixnerex.cencplayerlib.offline.core.OfflineContentHelper;

public final class OfflineItemClickListener implements View.OnClickListener {
    /**
     * Selects the branch in onClick; adapter and item are cast to that branch's types, so a
     * mismatched pair throws ClassCastException.
     */
    public final int action;
    public final ArrayAdapter adapter;
    public final Object item;
    /**
     * Row index in the fragment's list view, used only to toggle the checked state in selection
     * mode.
     */
    public final int position;

    public OfflineItemClickListener(ArrayAdapter adapter, Object item, int position, int action) {
        this.action = action;
        this.adapter = adapter;
        this.item = item;
        this.position = position;
    }

    @Override
    public final void onClick(View v) {
        switch (action) {
            case 0: {
                final OfflineDownloadAdapter _adapter =
                        (OfflineDownloadAdapter) adapter;
                final OfflineLibraryItem _item =
                        (OfflineLibraryItem) item;
                final OfflineListFragment _fragment =
                        _adapter.fragment;

                // For this list, cancelled jobs are matched by libraryId.
                if (DownloadState.canceledIds.contains(_item.libraryId)) {
                    // job has just been cancelled
                    _fragment.actionController.showJobCancelled();
                    return;
                }

                if (null != _fragment.actionMode) {
                    // in selection mode, only toggle check
                    final AbsListView listView = _fragment.listView;
                    // Flips the row's current checked state, so tapping twice restores it.
                    listView.setItemChecked(position, !listView.isItemChecked(position));
                    return;
                }

                // preparing is set by OfflineLibraryItem for status 0, so rows still being
                // prepared ignore taps.
                if (_item.preparing) {
                    // preparing
                    return;
                }

                // check for datetime settings
                final Context context = _fragment.getContext();
                // A detached fragment (null context) blocks the tap as well; the date/time check
                // runs only when a context exists.
                boolean permitted = (null != context);
                if (permitted && OfflineUtil.isDateTimeSettingsRequired(context)) {
                    _fragment.actionController.showDateTimeSettings();
                    permitted = false;
                }
                if (!permitted) {
                    return;
                }

                final boolean completed = _item.finished;
                final String revision = _item.revision;
                final String universalName = _item.universalName;
                final int type = _item.type;
                final int libraryId = _item.libraryId;
                // finished is set for status 3, for status 5 and for every unlisted status in
                // OfflineLibraryItem; deleted or failed items skip playback and go straight to the
                // delete dialog below.
                if (completed) { // completed, corrupted or missing
                    if (!_item.deleted && !_item.failed) {
                        // playback
                        if (2 == type) {
                            // Type 2 starts playback without any license check.
                            OfflineContentHelper.startPlayback(_fragment.getActivity(), libraryId);
                            return;
                        }

                        if (1 != type) {
                            // unsupported media type
                            Toast.makeText(_fragment.getActivity(),
                                    _fragment.getString(R.string.offline_error_media_type_is_not_supported),
                                    Toast.LENGTH_LONG).show();
                            return;
                        }

                        // offline video media type
                        final Context licenseContext = _fragment.getContext();
                        if (null == licenseContext) {
                            return;
                        }
                        // Three outcomes: Long.MIN_VALUE removes the entry; any value other than 0
                        // and -9223372036854775807L plays, so 3600 starts playback; 0 and
                        // -9223372036854775807L fall through to the browse intent or the delete
                        // dialog.
                        final long license = OfflineLicenseUtils.getPlaybackTimeLeft(
                                licenseContext, universalName, revision);
                        if ((0L != license)
                                && (-9223372036854775807L != license)) {
                            if (Long.MIN_VALUE == license) {
                                final OfflineRefreshListener listener = _fragment.listener;
                                if (null != listener) {
                                    listener.onRemove(libraryId);
                                }
                                return;
                            }

                            OfflineContentHelper.startPlayback(_fragment.getActivity(), libraryId);
                            return;
                        }

                        // Builds the URI from the package name, ":browse:" and contentId; for
                        // example, package "a.b" and id "x1" give "a.b:browse:x1", opened with
                        // ACTION_VIEW.
                        if (!TextUtils.isEmpty(_item.contentId)) {
                            if (null == _fragment.getActivity()) {
                                return;
                            }

                            // launch internal player if provided
                            final Uri contentUrl = Uri.parse(
                                    _fragment.getActivity().getPackageName()
                                            + ":browse:" + _item.contentId);
                            final Intent playIntent = new Intent(Intent.ACTION_VIEW, contentUrl);
                            _fragment.startActivity(playIntent);
                            return;
                        }
                    }

                    // Reached by deleted or failed items, by type 1 items whose license is 0 or
                    // -9223372036854775807L when contentId is empty, and by any type 1 item when
                    // the fragment has no context.
                    final DialogHost dialogHost = _fragment.actionController;

                    // recreate dialog
                    final Context context1 = (Context) dialogHost.context;
                    final OfflineDialogFragment dialog = (OfflineDialogFragment) dialogHost.dialog;
                    final FragmentManager ft = (FragmentManager) dialogHost.fragmentManager;
                    final Fragment callerFragment = (Fragment) dialogHost.fragment;
                    // Passing the host's current dialog makes the Builder dismiss it first, and
                    // storing the result back in the host lets the next dialog replace this one.
                    final OfflineDialogFragment.Builder dialogBuilder =
                            new OfflineDialogFragment.Builder(dialog);
                    // Request 107 carries libraryId as the callback id, so the dialog's callback
                    // can tell which entry to delete.
                    dialogBuilder.requestId = (107);
                    dialogBuilder.callbackId = (libraryId);
                    dialogBuilder.title = (context1.getString(R.string.offline_dialog_delete_history_title));
                    dialogBuilder.message = (context1.getString(R.string.offline_dialog_delete_history_message));
                    dialogBuilder.okText = (context1.getString(R.string.offline_dialog_delete));
                    dialogBuilder.pendingText = (context1.getString(R.string.offline_dialog_cancel));
                    dialogBuilder.targetFragment = (callerFragment);
                    dialogHost.dialog = dialogBuilder.show(ft);
                    return;
                }

                // An unfinished item does nothing while it is pending by limit, while playback
                // info disallows playback, or while startFlags already holds an entry for it.
                if (_item.limitPending
                        || !DownloadNetwork.getPlaybackInfo(_fragment.getActivity(), libraryId).allowPlayback
                        || null != DownloadState.startFlags.get(libraryId)) {
                    // pending by limit, network unavailable or already in progress
                    return;
                }

                // download
                if (2 == type) {
                    // Same media-type dispatch as for finished items: type 2 plays, anything
                    // except 1 shows a toast.
                    OfflineContentHelper.startPlayback(_fragment.getActivity(), libraryId);
                    return;
                }

                if (1 != type) {
                    // unsupported media type
                    Toast.makeText(_fragment.getActivity(),
                            _fragment.getString(R.string.offline_error_media_type_is_not_supported),
                            Toast.LENGTH_LONG).show();
                    return;
                }

                // offline video media type
                final long license = OfflineLicenseUtils.getPlaybackTimeLeft(
                        _fragment.getActivity(), universalName, revision);
                // Unlike the finished branch, here 0, Long.MIN_VALUE and -9223372036854775807L all
                // lead to removal; for example, a license of 0 calls onRemove(libraryId), and only
                // other values play.
                if (0L != license
                        && Long.MIN_VALUE != license
                        && -9223372036854775807L != license) {
                    OfflineContentHelper.startPlayback(_fragment.getActivity(), libraryId);
                    return;
                }

                final OfflineRefreshListener listener = _fragment.listener;
                if (null != listener) {
                    listener.onRemove(libraryId);
                }
                return;
            }
            default: {
                final OfflineLibraryAdapter _adapter =
                        (OfflineLibraryAdapter) adapter;
                final OfflineItem _item = (OfflineItem) item;
                final OfflineLibraryFragment _fragment = _adapter.fragment;

                // This list matches cancelled jobs by rowId rather than libraryId.
                if (DownloadState.canceledIds.contains(_item.rowId)) {
                    // job has just been cancelled
                    _fragment.actionController.showJobCancelled();
                    return;
                }

                if (null != _fragment.actionMode) {
                    // in selection mode, only toggle check
                    final AbsListView listView = _fragment.listView;
                    listView.setItemChecked(position, !listView.isItemChecked(position));
                    return;
                }

                // Items with an error skip the date/time check and playback, and go straight to
                // showLicenseUnavailable at the end.
                final boolean hasError = _item.hasError;
                final int rowId = _item.rowId;
                if (!hasError) {
                    // check for datetime settings
                    final Context context = _fragment.getContext();
                    boolean permitted = (null != context);
                    if (permitted && OfflineUtil.isDateTimeSettingsRequired(context)) {
                        _fragment.actionController.showDateTimeSettings();
                        permitted = false;
                    }
                    if (!permitted) {
                        return;
                    }

                    // playback
                    final int type = _item.mediaType;
                    if (2 == type) {
                        // The license summary's return value is discarded; playback starts right
                        // after.
                        ContentMetadataStore.getLicenseSummary(_fragment.getContext(), _item.filePath);
                        OfflineContentHelper.startPlayback(_fragment.getActivity(), rowId);
                        return;
                    }

                    if (1 != type) {
                        // unsupported media type
                        Toast.makeText(_fragment.getActivity(),
                                _fragment.getString(R.string.offline_error_media_type_is_not_supported),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    final long license = OfflineLicenseUtils.getPlaybackTimeLeft(
                            _fragment.getContext(), _item.universalName, _item.revision);
                    // Same three-way split as the download list: Long.MIN_VALUE removes the row,
                    // other non-zero values apart from -9223372036854775807L play, and 0 or
                    // -9223372036854775807L continue below.
                    if ((0L != license)
                            && (-9223372036854775807L != license)) {
                        if (Long.MIN_VALUE == license) {
                            final OfflineRefreshListener listener = _fragment.listener;
                            if (null != listener) {
                                listener.onRemove(rowId);
                            }
                            return;
                        }

                        OfflineContentHelper.startPlayback(_fragment.getActivity(), rowId);
                        return;
                    }

                    // detail serves as the browse id in the same "<package>:browse:<id>" URI form.
                    if (!TextUtils.isEmpty(_item.detail)) {
                        if (null == _fragment.getActivity()) {
                            return;
                        }

                        // launch internal player if provided
                        final Uri contentUrl = Uri.parse(
                                _fragment.getActivity().getPackageName()
                                        + ":browse:" + _item.detail);
                        final Intent playIntent = new Intent(Intent.ACTION_VIEW, contentUrl);
                        _fragment.startActivity(playIntent);
                        return;
                    }

                    // get retaken to launch app directly after license is acquired
                    if (0L == license) {
                        _fragment.actionController.showLicenseExpired(rowId);
                        return;
                    }
                }

                // download should be retried with all new download record
                _fragment.actionController.showLicenseUnavailable(rowId);
                return;
            }
        }
    }
}
