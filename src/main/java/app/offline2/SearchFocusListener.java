/*
 * When the search field gains focus while empty, the search view collapses back to its icon. Text
 * in the field, or a loss of focus, leaves it as it is.
 */
package app.offline2;

import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.widget.SearchView;

public final class SearchFocusListener implements View.OnFocusChangeListener {
    public final SearchView searchView;

    public SearchFocusListener(SearchView searchView) {
        this.searchView = searchView;
    }

    @Override // android.view.View.OnFocusChangeListener
    public final void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus) {
            SearchView searchView = this.searchView;
            if (TextUtils.isEmpty(searchView.getQuery())) {
                searchView.setIconified(true);
            }
        }
    }
}
