/*
 * Abstract contract for supplying Fragment pages to a pager container: a page count, creation of a
 * page for a position, the primary page, reset, and finishing an update pass.
 */
package app.pager;

import android.database.DataSetObservable;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public abstract class PagerAdapter {

    public abstract void finishUpdate(ViewGroup container);

    public abstract int getCount();

    public final void notifyDataSetChanged() {
        synchronized (this) {
        }
    }

    public abstract void setPrimaryItem(Fragment fragment);

    public abstract void reset();

    public final DataSetObservable observable = new DataSetObservable();

    public abstract Fragment instantiateItem(ViewGroup container, int position);
}
