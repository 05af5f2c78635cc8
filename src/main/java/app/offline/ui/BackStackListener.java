package app.offline.ui;

import androidx.fragment.app.y_2;
import androidx.fragment.app.z_2;

/**
 * Bound for its whole life to the object passed in. a() looks only at that object.
 */
public final class BackStackListener implements y_2.l_2 {
    public final y_2 fragmentManager;

    public BackStackListener(final z_2 fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    @Override
    public final void a() {
        final y_2 subFragmentManager = this.fragmentManager;
        if (subFragmentManager.d != null) {
            subFragmentManager.d.size();
        }
    }
}
