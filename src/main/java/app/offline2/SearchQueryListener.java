/*
 * Search text takes effect only on submit. The query is stored in the fragment's shared static
 * field and the list is reloaded, while typing changes nothing. Returning false keeps the search
 * view's default handling.
 */
package app.offline2;

import androidx.appcompat.widget.SearchView;

public final class SearchQueryListener implements SearchView.OnQueryTextListener {
    public final OfflineLibraryFragment fragment;

    public SearchQueryListener(OfflineLibraryFragment offlineLibraryFragment) {
        this.fragment = offlineLibraryFragment;
    }

    @Override
    public final boolean onQueryTextChange(String newText) {
        return false;
    }

    @Override
    public final boolean onQueryTextSubmit(String query) {
        OfflineLibraryFragment.searchQuery = query;

        this.fragment.reloadItems();
        return false;
    }
}
