package offline;

/**
 * What the offline lists ask of the offline controller fragment.
 */
public interface OfflineRefreshListener {
    /** Pull to refresh: initialise the library again. */
    void refresh();

    void onActionModeChanged();

    void onSelectionModeChanged();

    /** Acquire the licence of library row id. */
    void onRemove(int id);
}
