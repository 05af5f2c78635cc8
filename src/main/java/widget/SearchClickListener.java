package widget;

import android.view.View;

import androidx.appcompat.widget.SearchView;

import app.offline2.OfflineLibraryFragment;

/**
 * The library's search button: the opened field shows the title filter in force.
 */
public final class SearchClickListener implements View.OnClickListener {
    public final SearchView searchView;
    public final int mode;

    public SearchClickListener(SearchView searchView, int mode) {
        this.searchView = searchView;
        this.mode = mode;
    }

    @Override
    public final void onClick(View view) {
        searchView.setQuery(OfflineLibraryFragment.searchQuery, false);
    }
}
