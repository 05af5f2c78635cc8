/*
 * Builds the sort submenu for the offline list and checks the entry whose position is saved in
 * default shared preferences; it makes no action view.
 */
package jp.co.ixnerex.cencplayerlib.offline.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.MenuInflater;
import android.view.View;

import android.view.SubMenu;

import actionview.BaseActionProvider;

import jp.co.rapidplayer.R;

public class MySortActionProvider extends BaseActionProvider {
	@Override
	public final View createActionView() {
		return null;
	}
	public MySortActionProvider(final Context context) {
		super(context);
	}

	@Override
	public final void prepareSubMenu(SubMenu subMenu) {
	    Context context = this.context;
	    subMenu.clear();
	    new MenuInflater(context).inflate(R.menu.offline_sort_provider, subMenu);

	    subMenu.setGroupCheckable(0, true, true);
	    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
	    int sortTypeId = preferences.getInt(context.getString(R.string.pref_key_offline_sort_type), 0);
        // The saved int is a position in the inflated menu, not a menu id. It must be below the
        // item count. With no saved value it is 0, which checks the first item.
        subMenu.getItem(sortTypeId).setChecked(true);
	}
}
