/*
 * Handles a click on a list row, choosing the behaviour by mode, and in each mode casts the shared
 * fragment to the type that mode expects. In modes 0 and 1 the clicked item's limit flags are
 * checked first, in a fixed order, and each flag opens its own dialog through the fragment's
 * actionController. Otherwise the item may open the detail activity, whose class name comes from a
 * string resource, with request code 2000. Mode 0 also checks Wi-Fi and playback permission for
 * unfinished items. Any other mode only records the clicked position on a dialog fragment.
 */
package app.offline2;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import dialog.DialogHost;

import app.offline.DownloadNetwork;
import app.offline.DownloadState;

import jp.co.rapidplayer.R;

public final class ItemClickHandler implements AdapterView.OnItemClickListener
{
    public final Fragment fragment;
    /**
     * Mode 0 requires fragment to be an OfflineListFragment, mode 1 an OfflineLibraryFragment, and
     * any other value an OfflineDialogFragment; a mismatch throws ClassCastException on the first
     * click.
     */
    public final int mode;

    public ItemClickHandler(Fragment fragment, int mode)
    {
        this.mode = mode;
        this.fragment = fragment;
    }

    @Override
    public final void onItemClick(AdapterView parent, View view, int position, long id)
    {
        switch (mode)
        {
            case 0:
            {
                OfflineListFragment listFragment = (OfflineListFragment) fragment;
                OfflineLibraryItem item = (OfflineLibraryItem) listFragment.listView.getItemAtPosition(position);
                // The limit flags are tested in order, so an item that is both over 4 GB and 2
                // GB-cancelled shows only the 4 GB dialog.
                if (item.limit4gbExceeded)
                {
                    listFragment.actionController.showLimit4gbExceeded();
                }
                else if (item.limit2gbCanceled)
                {
                    listFragment.actionController.showLimit2gbCanceled();
                }
                else if (item.limitPending)
                {
                    listFragment.actionController.showPendingLimitDialog(item.libraryId);
                }
                else
                {
                    // The network checks run only for items not finished yet; a finished item
                    // opens without them.
                    if (!item.finished)
                    {
                        // While DownloadState.waitingForWifi is set, an unfinished item shows a
                        // no-Wi-Fi dialog with request id 105 and the click ends there.
                        // OfflineListFragment.onDialogRequested treats 105 as a request to open
                        // settings.
                        if (DownloadState.waitingForWifi)
                        {
                            DialogHost dialogHost = listFragment.actionController;
                            Context context = (Context) dialogHost.context;
                            OfflineDialogFragment current = (OfflineDialogFragment) dialogHost.dialog;
                            FragmentManager manager = dialogHost.fragmentManager;
                            Fragment target = (Fragment) dialogHost.fragment;
                            // The builder is given the dialog currently held by the host, and the
                            // shown result is stored back in dialogHost.dialog, so the next
                            // builder receives this one as current.
                            OfflineDialogFragment.Builder builder = new OfflineDialogFragment.Builder(current);
                            builder.requestId = 105;
                            builder.title = context.getString(R.string.offline_dialog_no_wifi_connection_title);
                            builder.icon = R.drawable.ic_action_about;
                            builder.message = context.getString(R.string.offline_dialog_no_wifi_connection_message);
                            builder.okText = context.getString(R.string.offline_dialog_download_settings);
                            builder.pendingText = context.getString(R.string.offline_dialog_close);
                            builder.targetFragment = target;
                            dialogHost.dialog = builder.show(manager);
                            return;
                        }
                        // When getPlaybackInfo reports that playback is not allowed for this
                        // libraryId, the click stops without opening anything.
                        if (!DownloadNetwork.getPlaybackInfo(listFragment.getActivity(), item.libraryId).allowPlayback)
                            return;
                    }
                    // Deleted or failed items open nothing, even after passing the network checks.
                    if (!item.deleted && !item.failed)
                    {
                        // A bad class name or a failed activity start is caught and only printed,
                        // so the click then does nothing visible.
                        try
                        {
                            // the detail activity class is configured as a string resource
                            Class detailClass = Class.forName(listFragment.getString(R.string.detail_activity));
                            Intent intent = new Intent(listFragment.requireContext(), detailClass);
                            intent.putExtra("extra_item_id", item.libraryId);
                            // The same extra is false for the history list here and true in mode
                            // 1, which marks which list started the detail screen.
                            intent.putExtra("extra_is_library_fragment", false);
                            // The activity is started from the hosting activity, so the result for
                            // request 2000 goes to that activity's onActivityResult, not to this
                            // fragment.
                            listFragment.requireActivity().startActivityForResult(intent, 2000);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
                return;
            }

            case 1:
            {
                OfflineLibraryFragment libraryFragment = (OfflineLibraryFragment) fragment;
                OfflineItem item = (OfflineItem) libraryFragment.listView.getItemAtPosition(position);
                if (item.limit4gbReached)
                {
                    libraryFragment.actionController.showLimit4gbExceeded();
                }
                else if (item.limit2gbCanceled)
                {
                    libraryFragment.actionController.showLimit2gbCanceled();
                }
                else
                {
                    // Mode 1 makes no network check; an unavailable item shows the locked dialog
                    // with its rowId instead of opening.
                    boolean locked = item.unavailable;
                    int libraryId = item.rowId;
                    if (locked)
                    {
                        libraryFragment.actionController.showLocked(libraryId);
                    }
                    else
                    {
                        try
                        {
                            Class detailClass = Class.forName(libraryFragment.getString(R.string.detail_activity));
                            Intent intent = new Intent(libraryFragment.getActivity(), detailClass);
                            intent.putExtra("extra_item_id", libraryId);
                            intent.putExtra("extra_is_library_fragment", true);
                            libraryFragment.requireActivity().startActivityForResult(intent, 2000);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
                return;
            }

            // Here fragment is an OfflineDialogFragment; its id then carries the row position when
            // the dialog reports back to its target.
            default:
                // choice dialog: remember the clicked position
                ((OfflineDialogFragment) fragment).id = position;
                return;
        }
    }
}
