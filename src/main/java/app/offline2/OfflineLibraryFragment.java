/*
 * Lists downloaded offline content, meaning library rows with status 3 or 4. The list is filtered
 * by storage location and a shared search text, and sorted by the saved sort preference.
 * reloadItems rebuilds it and is reached from search submits, sort choices, dialog results,
 * download broadcasts and the base class's visibility and configuration hooks. It returns early
 * until DownloadState.ready is set. A modal multi-select action mode records checked positions in
 * selectedPositions; reloads re-mark them and the delete confirmation consumes them. onResume
 * posts a deferred action on a handler that onPause clears.
 */
package app.offline2;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import util.PathBuilder;
import jp.co.rapidplayer.R;
import jp.co.ixnerex.cencplayerlib.offline.core.OfflineContentHelper;
import jp.co.ixnerex.cencplayerlib.offline.core.OfflineMessageReceiver;
import jp.co.ixnerex.cencplayerlib.offline.ui.MySortActionProvider;
import androidx.core.internal.view.SupportMenuItem;
import app.offline.DownloadState;
import app.offline.OfflineUtil;
import offline.ContentRemover;
import widget.SearchClickListener;

import tasks.DeferredAction;

public class OfflineLibraryFragment extends BaseLibraryFragment {
    /**
     * Static, so every instance shares it; onCreate clears it and SearchQueryListener sets it on
     * submit.
     */
    public static String searchQuery;
    public DeferredAction refreshRunnable;
    /**
     * Location mode derived from the storage_location argument; 1 also makes each item load with
     * allLocations set.
     */
    public int storageMode;
    public final Handler contentRefreshHandler;

    public OfflineLibraryFragment() {
        this.storageMode = 1;
        // A Handler built with no looper uses the constructing thread's looper.
        this.contentRefreshHandler = new Handler();
    }

    @Override
    public final void reloadItems() {
        // Until downloads are ready nothing is queried and the list keeps its previous contents.
        if (!DownloadState.ready) {
            return;
        }
        int mode = this.storageMode;
        Context context = getContext();
        // Skips the reload when detached or before onViewCreated has built items and adapter.
        if (context != null && this.items != null && this.adapter != null) {
            // Index 0 has no location filter, 1 keeps location=0, 2 keeps location=1, and any
            // other index has no filter.
            int storageType = PathBuilder.toIndex(mode);
            String baseQuery;
            String query;
            if (storageType == 0) {
                baseQuery = "select _id from library where status in(3, 4) ";
            } else if (storageType == 1) {
                baseQuery = "select _id from library where status in(3, 4) and location=0 ";
            } else if (storageType != 2) {
                baseQuery = "select _id from library where status in(3, 4)";
            } else {
                baseQuery = "select _id from library where status in(3, 4) and location=1 ";
            }
            if (!TextUtils.isEmpty(searchQuery)) {
                // Escape the LIKE wildcards of the search text
                String replace = searchQuery.replace("%", "\\%").replace("_", "\\_");
                // For example, the search 50%_off becomes 50\%\_off and is quoted as
                // '%50\%\_off%', so LIKE matches that literal text anywhere in the title;
                // sqlEscapeString also doubles any single quote.
                query = baseQuery + " and title like " + DatabaseUtils.sqlEscapeString("%" + replace + "%") + " escape'\\' ";
            } else {
                query = baseQuery;
            }
            // The cursor yields only row ids; each OfflineItem loads its own details from the
            // context and id.
            Cursor cursor = this.database.rawQuery(query, new String[0]);
            // Clearing in place keeps the adapter pointing at the same list.
            this.items.clear();
            while (cursor.moveToNext()) {
                boolean allLocations;
                if (mode == 1) {
                    allLocations = true;
                } else {
                    allLocations = false;
                }
                OfflineItem offlineItem = new OfflineItem(context, cursor.getInt(0), allLocations);
                this.items.add(offlineItem);
            }
            cursor.close();
            Context applicationContext = context.getApplicationContext();
            // The stored value must be a valid index into the SortType constants; a constant's
            // ordinal equals its index, so ordinal is the stored value itself.
            int sortIndex = PreferenceManager.getDefaultSharedPreferences(applicationContext).getInt(applicationContext.getString(R.string.pref_key_offline_sort_type), DEFAULT_SORT);
            int ordinal = OfflineContentHelper.SortType.class.getEnumConstants()[sortIndex].ordinal();
            Comparator<OfflineItem> comparator;
            // Ordinal 0 sorts by date text descending, 1 by title then subtitle, 2 with
            // DownloadedSizeComparator, and any other value leaves the query order.
            if (ordinal != 0) {
                if (ordinal != 1) {
                    if (ordinal != 2) {
                        comparator = null;
                    } else {
                        comparator = new DownloadedSizeComparator(3);
                    }
                } else {
                    comparator = new OfflineSortComparator(this, 1);
                }
            } else {
                comparator = new OfflineSortComparator(this, 0);
            }
            if (comparator != null) {
                Collections.sort(this.items, comparator);
            }
            // Positions checked in an active action mode are re-marked on the rebuilt items so
            // rows redraw as checked.
            if (this.selectedPositions != null) {
                for (int i = 0; i < this.selectedPositions.size(); i++) {
                    ((OfflineItem) this.listView.getItemAtPosition((Integer) this.selectedPositions.get(i))).checked = true;
                }
            }
            // Notifying is enough because the adapter holds the same list that was refilled above.
            this.adapter.notifyDataSetChanged();
        }
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The retained instance keeps storageMode and the selection across configuration changes.
        setRetainInstance(true);

        // Argument 1 maps to mode 2, 2 to mode 3, and anything else (including a missing key, read
        // as 0) to mode 1; without arguments the constructor's 1 stays.
        if (getArguments() != null) {
            int storage = getArguments().getInt("storage_location");
            if (storage == 1) {
                storage = 2;
            } else if (storage == 2) {
                storage = 3;
            } else {
                storage = 1;
            }
            this.storageMode = storage;
        }
        // A new fragment starts unfiltered; clearing the static also clears the filter for any
        // other instance.
        searchQuery = null;
    }

    @Override
    public final void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Ensure the sort menu item has an action provider
        MenuItem sortItem = menu.findItem(R.id.action_sort);
        if (sortItem != null) {
            MySortActionProvider provider = new MySortActionProvider(getContext());
            // The provider is only attached when the item is a SupportMenuItem. Other item types
            // keep whatever they had.
            if (sortItem instanceof SupportMenuItem) {
                ((SupportMenuItem) sortItem).setSupportActionProvider(provider);
            }
        }

        MenuItem searchItem = menu.findItem(R.id.action_search);
        if (searchItem != null) {
            SearchView searchView = (SearchView) searchItem.getActionView();
            if (searchView != null) {
                searchView.setIconifiedByDefault(false);
                // The search view does not switch to a full-screen editor in landscape, and the
                // keyboard shows a search action key.
                searchView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_ACTION_SEARCH);
                searchView.setOnSearchClickListener(new SearchClickListener(searchView, 1));
                searchView.setOnCloseListener(new LibraryEventListener(this));
                searchView.setOnQueryTextFocusChangeListener(new SearchFocusListener(searchView));
                searchView.setOnQueryTextListener(new SearchQueryListener(this));
            }
        }
    }

    @Override
    public final void onResume() {
        super.onResume();

        Handler handler = this.contentRefreshHandler;
        if (this.refreshRunnable == null) {
            this.refreshRunnable = new DeferredAction(this, 8);
        }
        // The same runnable is reused across resumes; it runs on a later pass of the looper, and
        // onPause removes it if it is still pending.
        handler.post(this.refreshRunnable);
    }

    @Override
    public final void onDialogRequested(OfflineDialogFragment offlineDialogFragment) {
        int callbackId = offlineDialogFragment.callbackId;
        int id = offlineDialogFragment.id;

        // Callback ids 110 and 111 remove the content of the dialog's id, cancel its notification
        // and reload. Id 109 deletes the selection. Any other id is ignored.
        if (110 == callbackId || 111 == callbackId) {
            Context context = getContext();
            if (context != null) {
                ContentRemover.remove(context.getApplicationContext(), id);
                OfflineUtil.cancelNotification(context.getApplicationContext(), id);
            }
            reloadItems();
            return;
        }
        if (109 != callbackId) {
            return;
        }

        // Each selected item is removed only if canDelete allows it for its location and path; the
        // others are skipped without notice.
        int size = this.selectedPositions.size();
        for (int i = 0; i < size; i++) {
            OfflineItem offlineItem = (OfflineItem) this.listView.getItemAtPosition((Integer) this.selectedPositions.get(i));
            int location = offlineItem.location;
            if (OfflineUtil.canDelete(getContext(), location, offlineItem.fullPath)) {
                ContentRemover.remove(getContext(), offlineItem.rowId);
            }
        }
        // Prevents onDestroyActionMode from unchecking the items
        this.actionModeDismissed = true;
        this.actionMode.finish();
        // Cleared here because onDestroyActionMode returned early on the dismissed flag.
        this.selectedPositions = null;
        reloadItems();
    }

    @Override
    public final ArrayAdapter createAdapter(ArrayList arrayList) {
        // The adapter receives the same list that reloadItems refills.
        return new OfflineLibraryAdapter(getContext(), arrayList, this);
    }

    @Override
    public final AbsListView.MultiChoiceModeListener createMultiChoiceListener() {
        return new AbsListView.MultiChoiceModeListener() {
            // Delete only opens a confirmation; removal happens when the dialog reports back
            // through onDialogRequested.
            @Override // android.widget.AbsListView.MultiChoiceModeListener
            public final boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
                int itemId = menuItem.getItemId();
                if (R.id.action_delete == itemId) {
                    actionController.showDeleteDialog();
                    return true;
                }
                if (R.id.action_select_all != itemId) {
                    return false;
                }
                int count = listView.getAdapter().getCount();
                // The selection is rebuilt from the checks made below, which the list reports to
                // onItemCheckedStateChanged while the action mode is active.
                selectedPositions.clear();
                // Check every item that is not being downloaded
                for (int i = 0; i < count; i++) {
                    OfflineItem offlineItem = (OfflineItem) listView.getItemAtPosition(i);
                    // Item is not being downloaded
                    if (DownloadState.moving.get(offlineItem.rowId) == null) {
                        offlineItem.checked = true;
                        listView.setItemChecked(i, true);
                    }
                }
                return true;
            }

            // Runs when the action mode ends, whether the user closes it or a delete finishes it.
            @Override // android.widget.AbsListView.MultiChoiceModeListener
            public final void onDestroyActionMode(ActionMode actionMode) {
                listener.onActionModeChanged();

                OfflineLibraryFragment.this.actionMode = null;
                // After a delete, the checks and selection are left as they are because
                // onDialogRequested handles them.
                if (actionModeDismissed) {
                    return;
                }
                // Uncheck every item
                int count = listView.getAdapter().getCount();
                for (int i = 0; i < count; i++) {
                    OfflineItem offlineItem = (OfflineItem) listView.getItemAtPosition(i);
                    offlineItem.checked = false;
                }
                selectedPositions = null;
            }

            @Override // android.widget.AbsListView.MultiChoiceModeListener
            public final void onItemCheckedStateChanged(ActionMode actionMode, int position, long id, boolean checked) {
                OfflineItem offlineItem = (OfflineItem) listView.getItemAtPosition(position);
                offlineItem.checked = checked;
                // Forces rows to redraw their check state from the item's checked field.
                listView.invalidateViews();
                if (checked) {
                    selectedPositions.add(Integer.valueOf(position));
                } else {
                    selectedPositions.remove(Integer.valueOf(position));
                }
                // For example, three checked rows give a title of "3 " followed by the
                // selected-items string.
                actionMode.setTitle(selectedPositions.size() + " " + getString(R.string.offline_menu_items_selected));
                // Item is being downloaded
                if (DownloadState.moving.get(offlineItem.rowId) != null) {
                    if (listView.isItemChecked(position)) {
                        listView.setItemChecked(position, false);
                    } else {
                        actionController.showSelectionWarning();
                    }
                }
            }

            @Override // android.widget.AbsListView.MultiChoiceModeListener
            public final boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                actionMode.getMenuInflater().inflate(R.menu.offline_context, menu);
                return true;
            }

            // Each time the mode is prepared, a fresh selection starts and the dismissed flag is
            // reset; returning false means the menu was not changed.
            @Override // android.widget.AbsListView.MultiChoiceModeListener
            public final boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                selectedPositions = new ArrayList();
                actionModeDismissed = false;
                OfflineLibraryFragment.this.actionMode = actionMode;
                listener.onActionModeChanged();
                return false;
            }
        };
    }

    @Override
    public final ItemClickHandler createItemClickListener() {
        return new ItemClickHandler(this, 1);
    }

    /**
     * Replaces the base's ignoring listener so broadcasts reload the list and clear notifications.
     */
    @Override
    public final OfflineMessageReceiver.MessageListener createDownloadListener() {
        return new LibraryEventListener(this);
    }

    @Override
    public final void onDialogCancelled(DialogFragment dialog) {
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        menuInflater.inflate(R.menu.offline_library_options, menu);
    }

    /**
     * The layout must provide the list, the empty view and the swipe_refresh view that
     * onViewCreated looks up.
     */
    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return layoutInflater.inflate(R.layout.offline_library_fragment, viewGroup, false);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        Context context;
        OfflineContentHelper.SortType sortType;
        if (R.id.action_sort_download_date == itemId) {
            context = getContext();
            sortType = OfflineContentHelper.SortType.DATE;
        } else if (R.id.action_sort_title == itemId) {
            context = getContext();
            sortType = OfflineContentHelper.SortType.TITLE;
        } else {
            if (R.id.action_sort_size != itemId) {
                return false;
            }
            context = getContext();
            sortType = OfflineContentHelper.SortType.SIZE;
        }
        // The chosen order is saved before reloading, because reloadItems reads it from
        // preferences; returning false lets other handlers still see the item.
        OfflineContentHelper.saveSortType(context, sortType);
        reloadItems();
        return false;
    }

    @Override
    public final void onPause() {
        // Pending deferred actions are dropped so none run while the fragment is paused.
        this.contentRefreshHandler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    /**
     * Null ranks below any text: compareNullable("a", null) is 1, (null, "a") is -1, and two nulls
     * give 0.
     */
    public static int compareNullable(String str, String other) {
        if (str != null && other != null) {
            return str.compareTo(other);
        }
        if (str != null) {
            return 1;
        }
        if (other != null) {
            return -1;
        }
        return 0;
    }
}
