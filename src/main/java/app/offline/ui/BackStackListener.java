package app.offline.ui;

import androidx.fragment.app.FragmentManager;

/**
 * Bound for its whole life to the object passed in. onBackStackChanged() looks only at that object.
 */
public final class BackStackListener implements FragmentManager.OnBackStackChangedListener {
    public final FragmentManager fragmentManager;

    public BackStackListener(final FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    @Override
    public final void onBackStackChanged() {
        final FragmentManager subFragmentManager = this.fragmentManager;
        if (subFragmentManager != null) {
            subFragmentManager.getBackStackEntryCount();
        }
    }
}
