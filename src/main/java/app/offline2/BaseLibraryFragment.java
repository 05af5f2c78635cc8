/*
 * Base list fragment for the offline library screens. When attached it finds a refresh listener.
 * Once the view exists it builds a multi-select list, an adapter and a swipe-refresh hook, and
 * opens a writable database. It also ties a download-broadcast receiver to visibility and
 * attachment. Subclasses supply the adapter, the click and multi-choice listeners and reloadItems,
 * which runs whenever the fragment becomes visible or the configuration changes. The items list is
 * created here and passed to createAdapter, so subclasses fill that same list and notify the
 * adapter instead of replacing it.
 */
package app.offline2;

import android.content.Context;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;
import androidx.fragment.app.DialogFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;

import dialog.DialogHost;
import jp.co.rapidplayer.R;
import jp.co.ixnerex.cencplayerlib.offline.core.OfflineContentFragment;
import jp.co.ixnerex.cencplayerlib.offline.core.OfflineMessageReceiver;
import app.offline.DatabaseHelper;
import offline.OfflineRefreshListener;
import app.offline.OfflineUtil;

import callback.ScreenCallback;

public abstract class BaseLibraryFragment extends ListFragment implements OfflineDialogFragment.Callback {
    /**
     * Index into the sort-type enum used when no sort preference has been saved; the subclass
     * passes it as the preference default.
     */
    public static final int DEFAULT_SORT = 0;
    public OfflineRefreshListener listener;
    public DialogHost actionController;
    public ActionMode actionMode = null;
    public ArrayAdapter adapter = null;
    /**
     * Set just before a delete finishes the action mode, so the destroy callback leaves item
     * checks and the selection alone.
     */
    public boolean actionModeDismissed;
    /**
     * Boxed list positions checked in the current action mode; null outside an action mode and
     * reapplied to items after a reload.
     */
    public ArrayList selectedPositions;
    /**
     * Receiver for download broadcasts; null while the fragment is hidden or detached, and created
     * only when null, so at most one is held.
     */
    public OfflineMessageReceiver downloadManager;
    public ArrayList items = null;
    public ListView listView = null;
    public SQLiteDatabase database = null;
    public SwipeRefreshLayout refreshLayout = null;

    // Attach to parent/container to listen for a refresh
    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);

        // Any exception from the parent lookup falls back to the activity alone.
        try {
            // List is inside a parent fragment
            Fragment f = getParentFragmentManager().findFragmentByTag(OfflineContentFragment.class.getSimpleName());
            // The found fragment is the listener when it implements OfflineRefreshListener;
            // otherwise an activity that implements it stands in, as for a list at top level.
            if (f instanceof OfflineRefreshListener) {
                listener = (OfflineRefreshListener) f;
            } else if (context instanceof OfflineRefreshListener) {
                listener = (OfflineRefreshListener) context;
            }
        } catch (Exception e) {
            // List is top level
            if (context instanceof OfflineRefreshListener) {
                listener = (OfflineRefreshListener) context;
            }
        }

        // A receiver kept from an earlier attach or visible period is reused; only a missing one
        // is created.
        if (downloadManager == null) {
            // Listen for download broadcasts
            downloadManager = OfflineMessageReceiver.create(context, null, createDownloadListener());
        }
    }

    @Override
    public final void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        OfflineUtil.hasRemovableStorage(getContext());
        OfflineUtil.getStorageStatus(getContext());

        // actionController is what the action mode uses to show the delete and warning dialogs; it
        // is rebuilt each time the view is created.
        actionController = new DialogHost(getContext(), this, getFragmentManager());

        this.listView = getListView();
        this.listView.setScrollingCacheEnabled(false);
        this.listView.setOnItemClickListener(createItemClickListener());
        // The layout's android.R.id.empty view is shown in place of the list whenever the adapter
        // has no items.
        this.listView.setEmptyView(view.findViewById(android.R.id.empty));

        // A long press starts an action mode whose callbacks come from the subclass's
        // createMultiChoiceListener.
        this.listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        this.listView.setMultiChoiceModeListener(createMultiChoiceListener());

        // The inflated layout must contain a SwipeRefreshLayout with this id, or the cast or the
        // next call fails.
        SwipeRefreshLayout layout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
        layout.setOnRefreshListener(new ScreenCallback(17, this, layout));

        // The list is created before the adapter so that the adapter and reloadItems share one
        // instance.
        this.items = new ArrayList();
        this.adapter = createAdapter(this.items);
        setListAdapter(this.adapter);

        // Get the database
        Context context = getContext();
        // Without a context the database field stays null.
        if (context != null) {
            this.database = DatabaseHelper.getInstance(context).getWritableDatabase();
        }
    }

    // React to visibility of the fragment
    @Override
    public final void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Becoming visible reloads the list, asks the listener to refresh, and restarts broadcast
        // listening; becoming hidden stops it.
        if (isVisibleToUser) {
            // Visible
            // Reload items in case the database changed
            reloadItems();
            OfflineRefreshListener refresher = this.listener;
            if (refresher != null) {
                refresher.refresh();
            }
            Context context = getContext();
            if (context != null && this.downloadManager == null) {
                // Now visible, so listen for download broadcasts
                this.downloadManager = OfflineMessageReceiver.create(context, null, createDownloadListener());
            }
        } else {
            // Invisible
            // Stop listening for broadcasts
            OfflineMessageReceiver receiver = this.downloadManager;
            if (receiver != null) {
                // The receiver is unregistered through its own local broadcast manager, and
                // nulling the field lets the visible branch or onAttach create a fresh one.
                receiver.localBroadcastManager.unregisterReceiver(receiver);
            }
            this.downloadManager = null;
        }
    }

    public abstract ArrayAdapter createAdapter(ArrayList items);

    public abstract AbsListView.MultiChoiceModeListener createMultiChoiceListener();

    public abstract ItemClickHandler createItemClickListener();

    public OfflineMessageReceiver.MessageListener createDownloadListener() {
        return new IgnoringMessageListener();
    }

    // Reload the items from the database
    public abstract void reloadItems();

    /**
     * No-op by default; subclasses that need cancel handling override it.
     */
    @Override
    public void onDialogCancelled(DialogFragment dialog) {
    }

    @Override
    public final void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // The list is rebuilt after a configuration change because the subclass retains its
        // instance and keeps its fields.
        reloadItems();
    }

    // Fragment lifecycle
    // onCreate(), onCreateView() and onViewCreated()
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, the subclass's options-menu callbacks are not called.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    // Fragment lifecycle
    // Remove listeners
    @Override
    public final void onDetach() {
        super.onDetach();

        // Drops the reference to the parent fragment or activity so it is not held after detach.
        this.listener = null;
        // The receiver onAttach made stops too; onAttach makes a new one.
        if (this.downloadManager != null) {
            this.downloadManager.localBroadcastManager.unregisterReceiver(this.downloadManager);
            this.downloadManager = null;
        }
    }
}
