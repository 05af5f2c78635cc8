/*
 * Lists the download history and handles the actions taken on it. reloadItems rebuilds the shared
 * items list from library rows with history=1, re-flags rows selected by position, and refreshes
 * the adapter; onResume calls it. A multi-choice action mode keeps clicked positions in
 * selectedPositions, and its delete action opens dialog 108. The dialog callbacks then change
 * library rows by callback id: 108 and 107 remove rows from history, 103 restarts or resets a
 * download, and 105 asks for settings. The options menu shows pause or resume according to the
 * downloading and paused fields.
 */
package app.offline2;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import app.offline.DownloadState;
import app.offline.OfflineUtil;

import java.util.ArrayList;
import java.util.UUID;

import jp.co.rapidplayer.R;
import jp.co.ixnerex.cencplayerlib.offline.core.OfflineContentFragment;
import jp.co.ixnerex.cencplayerlib.offline.core.OfflineMessageReceiver;
import jp.co.ixnerex.cencplayerlib.offline.service.PrepareDownloadService;

import androidx.core.content.ContextCompat;

import dialog.DialogHost;

import app.offline.DownloadController;

import callback.MessageCallback;

public class OfflineListFragment extends BaseLibraryFragment
{
    /**
     * Holds 0, the same mode createItemClickListener gives ItemClickHandler.
     */
    public static final int MODE_DEFAULT;

    /**
     * Read in this class only by onPrepareOptionsMenu: neither menu item shows unless downloading
     * is true.
     */
    public boolean downloading = false;
    public boolean paused = false;

    static
    {
        MODE_DEFAULT = 0;
    }

    @Override
    public final ItemClickHandler createItemClickListener()
    {
        return new ItemClickHandler(this, 0);
    }

    @Override
    public final void reloadItems()
    {
        // Nothing changes until DownloadState.ready is set, nor while the fragment has no context
        // or the list or adapter is not yet built, so an early onResume leaves the list as it is.
        if (!DownloadState.ready)
            return;

        Context context = getContext();
        if (context == null || items == null || adapter == null)
            return;

        // Only rows still flagged history=1 are listed, newest create_date first;
        // removeFromHistory clears that flag, so a removed row vanishes on the next reload.
        Cursor cursor = database.rawQuery(
                "select _id" +
                " from library" +
                " where history=1" +
                " order by create_date desc;", new String[]{});
        // The list is cleared and refilled on every call; each OfflineLibraryItem is built from
        // the row's _id alone.
        items.clear();
        while (cursor.moveToNext())
        {
            OfflineLibraryItem item = new OfflineLibraryItem(context, cursor.getInt(0));
            items.add(item);
        }
        cursor.close();
        // Selection survives a reload only by position: the item now at each remembered index is
        // flagged selected.
        if (selectedPositions != null)
        {
            int size = selectedPositions.size();
            for (int i = 0; i < size; i++)
            {
                OfflineLibraryItem item = (OfflineLibraryItem) listView.getItemAtPosition((Integer) selectedPositions.get(i));
                item.selected = true;
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public final OfflineMessageReceiver.MessageListener createDownloadListener()
    {
        return new MessageCallback(this, 9);
    }

    @Override
    public final ArrayAdapter createAdapter(ArrayList list)
    {
        // The adapter wraps the fragment's own items list rather than the list argument, so
        // reloadItems can change items and then call notifyDataSetChanged.
        return new OfflineDownloadAdapter(getContext(), items, this);
    }

    @Override
    public final AbsListView.MultiChoiceModeListener createMultiChoiceListener()
    {
        return new AbsListView.MultiChoiceModeListener()
        {
            @Override
            public final boolean onCreateActionMode(ActionMode mode, Menu menu)
            {
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.offline_context, menu);
                return true;
            }

            @Override
            public final boolean onPrepareActionMode(ActionMode mode, Menu menu)
            {
                // Each time the action mode is prepared, it starts an empty selection and clears
                // actionModeDismissed, which the delete confirmation sets later.
                selectedPositions = new ArrayList();
                actionModeDismissed = false;
                actionMode = mode;
                listener.onSelectionModeChanged();
                return false;
            }

            @Override
            public final boolean onActionItemClicked(ActionMode mode, MenuItem item)
            {
                switch (item.getItemId())
                {
                    case R.id.action_select_all:
                    {
                        // Select all empties selectedPositions and then checks every row.
                        // Positions are recorded only in onItemCheckedStateChanged, which adds a
                        // position when it is checked.
                        int count = listView.getAdapter().getCount();
                        selectedPositions.clear();
                        for (int index = 0; index < count; index++)
                        {
                            OfflineLibraryItem item2 = (OfflineLibraryItem) listView.getItemAtPosition(index);
                            item2.selected = true;
                            listView.setItemChecked(index, true);
                        }
                        return true;
                    }
                    case R.id.action_delete:
                    {
                        // Delete only asks for confirmation with request id 108; the rows are
                        // removed in onDialogRequested when 108 comes back.
                        DialogHost dialogHost = actionController;
                        Context context = (Context) dialogHost.context;
                        OfflineDialogFragment current = (OfflineDialogFragment) dialogHost.dialog;
                        FragmentManager manager = dialogHost.fragmentManager;
                        Fragment target = (Fragment) dialogHost.fragment;
                        OfflineDialogFragment.Builder builder = new OfflineDialogFragment.Builder(current);
                        builder.requestId = 108;
                        builder.title = context.getString(R.string.offline_dialog_delete_history_title);
                        builder.message = context.getString(R.string.offline_dialog_delete_history_message);
                        builder.okText = context.getString(R.string.offline_dialog_delete);
                        builder.pendingText = context.getString(R.string.offline_dialog_cancel);
                        builder.targetFragment = target;
                        dialogHost.dialog = builder.show(manager);
                        return true;
                    }
                }
                return false;
            }

            @Override
            public final void onDestroyActionMode(ActionMode mode)
            {
                listener.onSelectionModeChanged();

                actionMode = null;
                // After a confirmed delete, actionModeDismissed is already true, so the per-item
                // reset is skipped; reloadItems rebuilds the items in that case anyway.
                if (actionModeDismissed)
                    return;

                // When the user leaves the mode, every item is unflagged and selectedPositions
                // becomes null, so the next reloadItems restores no selection.
                int itemCount = listView.getAdapter().getCount();
                for (int index = 0; index < itemCount; index++)
                {
                    OfflineLibraryItem item = (OfflineLibraryItem) listView.getItemAtPosition(index);
                    item.selected = false;
                }
                if (selectedPositions != null)
                {
                    selectedPositions = null;
                }
            }

            @Override
            public final void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked)
            {
                OfflineLibraryItem item = (OfflineLibraryItem) listView.getItemAtPosition(position);
                item.selected = checked;
                listView.invalidateViews();
                if (checked)
                {
                    selectedPositions.add(position);
                }
                else
                {
                    // Boxing makes this a remove by value. For example, unchecking position 3
                    // removes the element 3, not the element at index 3.
                    selectedPositions.remove(Integer.valueOf(position));
                }
                // The title is the count followed by the resource text, for example 2 and then the
                // items-selected string.
                mode.setTitle(selectedPositions.size() + " " + getString(R.string.offline_menu_items_selected));
            }
        };
    }

    /**
     * Sets history=0 for the row with this _id, unless that row has status=0 and cause=12; such a
     * row stays in the history list. In both branches the id is added to
     * DownloadState.canceledIds. cancelNow only decides whether the notification is cancelled
     * here.
     */
    public final void removeFromHistory(int id, boolean cancelNow)
    {
        //履歴から完全に削除されます。
        database.execSQL("update library set history=0" +
                " where not (status=0 and cause=12)" +
                " and _id=?;", new String[]{String.valueOf(id)});

        //履歴からの削除時にnotificationもキャンセルしておく
        if (cancelNow)
        {
            // With no context (fragment detached), the notification cancel is skipped, but the id
            // is still queued.
            if (getContext() != null)
                OfflineUtil.cancelNotification(getContext(), id);
            // The running download stops.
            DownloadState.canceledIds.add(id);
        }
        else
        {
            // Without cancelNow, the notification is left alone and the id is queued in
            // DownloadState.canceledIds.
            DownloadState.canceledIds.add(id);
        }

    }

    @Override
    public final void onDialogRequested(OfflineDialogFragment dialog)
    {
        // Dialog results are dispatched on callbackId. The dialog's id supplies the row for 107
        // and 103, and 103 is acted on only when id is not -1.
        int callbackId = dialog.callbackId;
        int id = dialog.id;
        if (108 == callbackId)
        {
            // Items are read at the stored positions before reloadItems rebuilds the list, since
            // the positions refer to the current items.
            int SELECTED_ALL = selectedPositions.size();
            for (int index = 0; index < SELECTED_ALL; index++)
            {
                OfflineLibraryItem item = (OfflineLibraryItem) listView.getItemAtPosition((Integer) selectedPositions.get(index));
                // For finished items the notification is cancelled now. Other items are
                // queued.
                removeFromHistory(item.libraryId, item.finished);
            }
            // The flag is set before finish() so that onDestroyActionMode skips its reset.
            // selectedPositions is then cleared so the reload restores no selection.
            actionModeDismissed = true;
            actionMode.finish();
            selectedPositions = null;
            reloadItems();
            return;
        }
        if (107 == callbackId)
        {
            // A single row is removed, and its notification is cancelled immediately.
            removeFromHistory(id, true);
            reloadItems();
            return;
        }
        else if (105 == callbackId)
        {
            try
            {
                // this.listener must be an OfflineContentFragment; a failed cast or any error from
                // the listener is caught and printed.
                OfflineContentFragment.OfflineListener listener = ((OfflineContentFragment) this.listener).listener;
                if (listener != null)
                    listener.onSettingsRequested();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return;
        }
        else if (103 == callbackId && -1 != id)
        {
            // The row's cause is reset to 0 before PrepareDownloadService is started with the
            // content id. From Android O on, a background start must use startForegroundService.
            database.execSQL("update library set cause=0 where _id=?;", new String[]{String.valueOf(id)});
            Context context = getContext();
            Intent intent = new Intent(context, PrepareDownloadService.class);
            intent.putExtra("extra_content_id", id);
            if (Build.VERSION_CODES.O <= Build.VERSION.SDK_INT)
                ContextCompat.startForegroundService(context, intent);
            else
                context.startService(intent);
            try
            {
                OfflineContentFragment.OfflineListener listener = ((OfflineContentFragment) this.listener).listener;
                if (listener != null)
                    listener.onInitializeRequired();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    public final void onDialogCancelled(DialogFragment dialogFragment)
    {
        // Only callback 103 with an id other than -1 is handled; every other cancel is ignored.
        OfflineDialogFragment dialog = (OfflineDialogFragment) dialogFragment;
        int callback_id = dialog.callbackId;
        int id = dialog.id;

        // Cancelling callback 103 gives the row a fresh random path and status 4, with
        // downloaded_date copied from create_date, and drops it from preservedIds.
        if (103 == callback_id)
        {
            if (-1 != id)
            {
                database.execSQL("update library set path=?, status=4, downloaded_date=create_date where _id=?;",
                        new String[]{UUID.randomUUID().toString(), String.valueOf(id)});
                // The id is removed by value, not by index.
                DownloadState.preservedIds.remove(Integer.valueOf(id));
                try
                {
                    OfflineContentFragment.OfflineListener listener = ((OfflineContentFragment) this.listener).listener;
                    if (listener != null)
                        listener.onInitializeRequired();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                return;
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        // The pause and resume items are added after whatever the superclass puts in the menu.
        inflater.inflate(R.menu.offline_download_options, menu);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item)
    {
        DownloadController controller;
        switch (item.getItemId())
        {
            case R.id.action_download_pause:
                // Pause and resume both build a DownloadController with the pause flag and run it.
                // The method still returns false, so other handlers also receive the selection.
                controller = new DownloadController(getContext());
                controller.pause = true;
                break;

            case R.id.action_download_resume:
                controller = new DownloadController(getContext());
                controller.pause = false;
                break;

            default:
                return false;
        }
        controller.execute();
        return false;
    }

    @Override
    public final void onPrepareOptionsMenu(Menu menu)
    {
        MenuItem pause = menu.findItem(R.id.action_download_pause);
        MenuItem resume = menu.findItem(R.id.action_download_resume);

        // For example, with downloading true and paused false, pause shows and resume hides; with
        // downloading false, both hide whatever paused is.
        boolean showPause = downloading && paused == false;
        boolean showResume = downloading && paused;

        // findItem returns null when the menu lacks the item, so each one is updated only if
        // present.
        if (pause != null)
            pause.setVisible(showPause).setEnabled(showPause);

        if (resume != null)
            resume.setVisible(showResume).setEnabled(showResume);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.offline_download_fragment, container, false);
    }

    @Override
    public final void onResume()
    {
        super.onResume();
        // The list is rebuilt on every resume, so rows changed while the fragment was hidden are
        // shown.
        reloadItems();
    }
}
