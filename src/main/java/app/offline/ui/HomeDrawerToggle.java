package app.offline.ui;

import android.app.Activity;

import androidx.appcompat.app.c_2;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import jp.co.rapidplayer.R;
import jp.co.ixnerex.cencplayerlib.offline.app.HomeActivity;

public final class HomeDrawerToggle extends c_2 {
    public final HomeActivity activity;

    public HomeDrawerToggle(final HomeActivity activity, final Activity activity2, final DrawerLayout drawerLayout, final Toolbar toolbar) {
        super(activity2, drawerLayout, toolbar);
        this.activity = activity;
    }

    @Override
    public final void a() {
        this.e(1.0f);
        if (this.e) {
            this.a.c(this.g);
        }
        // Group 0 is hidden here and shown again in d(), so the two methods must stay paired.
        this.activity.toolbar.getMenu().setGroupVisible(0, false);
        this.activity.toolbar.setTitle(R.string.app_navi_title);
    }

    @Override
    public final void d() {
        this.e(0.0f);
        if (this.e) {
            this.a.c(this.f);
        }
        this.activity.toolbar.getMenu().setGroupVisible(0, true);
        final HomeActivity activity = this.activity;
        // No null check here, so every key the pager can be on needs a titles entry, or unboxing
        // the missing Integer throws.
        this.activity.toolbar.setTitle((CharSequence) activity.getString(activity.tabAdapter.registry.titles.get(activity.tabAdapter.registry.keys.get(activity.tabAdapter.pager.getCurrentItem()))));
        // Makes the activity rebuild its options menu.
        this.activity.invalidateOptionsMenu();
    }
}
