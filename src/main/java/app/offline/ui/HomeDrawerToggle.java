/*
 * Drawer toggle tied to the home activity's toolbar: opening the drawer hides menu group 0 and
 * shows the navigation title, while closing it shows the group again, sets the title of the
 * pager's current page and rebuilds the options menu.
 */
package app.offline.ui;

import android.app.Activity;
import android.view.View;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import jp.co.rapidplayer.R;
import jp.co.ixnerex.cencplayerlib.offline.app.HomeActivity;

public final class HomeDrawerToggle extends ActionBarDrawerToggle {
    public final HomeActivity activity;

    /**
     * The activity is passed twice: activity2 goes to the superclass, while activity is kept for
     * its toolbar and tab adapter.
     */
    public HomeDrawerToggle(final HomeActivity activity, final Activity activity2, final DrawerLayout drawerLayout, final Toolbar toolbar) {
        super(activity2, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
        this.activity = activity;
    }

    @Override
    public final void onDrawerOpened(View drawerView) {
        super.onDrawerOpened(drawerView);
        // Group 0 is hidden here and shown again in onDrawerClosed(); the two must stay paired.
        this.activity.toolbar.getMenu().setGroupVisible(0, false);
        this.activity.toolbar.setTitle(R.string.app_navi_title);
    }

    @Override
    public final void onDrawerClosed(View drawerView) {
        super.onDrawerClosed(drawerView);
        this.activity.toolbar.getMenu().setGroupVisible(0, true);
        final HomeActivity activity = this.activity;
        // The title is resolved in two steps: the pager's current index gives a key through
        // registry.keys, and that key gives a string resource through registry.titles.
        this.activity.toolbar.setTitle(activity.getString(activity.tabAdapter.registry.titles.get(activity.tabAdapter.registry.keys.get(activity.tabAdapter.pager.getCurrentItem()))));
        this.activity.invalidateOptionsMenu();
    }
}
