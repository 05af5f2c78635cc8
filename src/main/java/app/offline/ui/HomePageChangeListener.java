/*
 * Page listener that, when the home pager selects a page, sets the toolbar title from that page's
 * key and checks the matching navigation item.
 */
package app.offline.ui;

import jp.co.ixnerex.cencplayerlib.offline.app.HomeActivity;

public final class HomePageChangeListener extends androidx.viewpager.widget.ViewPager.SimpleOnPageChangeListener {
    public final HomeActivity activity;

    public HomePageChangeListener(final HomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onPageSelected(final int n) {
        final HomeActivity activity = this.activity;
        final Integer value = activity.tabAdapter.registry.titles.get(activity.tabAdapter.registry.keys.get(n));
        // A key with no title entry leaves the toolbar title as it was, but the navigation item
        // below is still checked.
        if (value != null) {
            activity.toolbar.setTitle(activity.getString(value));
        }
        this.activity.checkNavigationItem(this.activity.tabAdapter.registry.keys.get(n));
    }
}
