package pager;

import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.preference.PreferenceManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.offline2.OfflineLibraryFragment;
import app.offline2.OfflineListFragment;
import jp.co.rapidplayer.R;
import jp.co.ixnerex.cencplayerlib.browser.ui.BrowserFragment;

/**
 * The home pager's adapter: one page per tab tag, in the order of the list, with the title shown
 * for it. The list fragments load and listen for broadcasts while setUserVisibleHint says they
 * show, so the pages get that call.
 */
public final class PageRegistry extends FragmentPagerAdapter {
    public final List<String> keys;
    public final Map<String, Integer> titles = new HashMap<>();
    public final ViewGroup container;

    public PageRegistry(FragmentManager fm, List<String> keys, ViewGroup container) {
        super(fm, BEHAVIOR_SET_USER_VISIBLE_HINT);
        this.keys = keys;
        this.container = container;
        titles.put("frg_browser", R.string.offline_menu_browse);
        titles.put("frg_library", R.string.offline_menu_library);
        titles.put("frg_libraryAll", R.string.offline_menu_all);
        titles.put("frg_libraryInternal", R.string.offline_menu_builtin_storage_msg);
        titles.put("frg_libraryExternal", R.string.offline_menu_sd_card);
        titles.put("frg_download", R.string.offline_menu_download);
        titles.put("frg_help", R.string.offline_menu_help);
        titles.put("frg_privacyPolicies", R.string.offline_menu_privacy_policy);
    }

    @Override
    public final int getCount() {
        return keys.size();
    }

    @Override
    public final Fragment getItem(int position) {
        Context context = container.getContext();
        String key = keys.get(position);
        Bundle args = new Bundle();
        Fragment fragment = new BrowserFragment();
        if ("frg_browser".equals(key)) {
            // The portal a built-in link set, else the app's own.
            args.putString("load_uri", PreferenceManager.getDefaultSharedPreferences(context)
                    .getString(context.getString(R.string.pref_key_portal_uri), context.getString(R.string.app_default_page_uri)));
        } else if ("frg_help".equals(key)) {
            args.putString("load_uri", context.getString(R.string.app_help_page_uri));
        } else if ("frg_privacyPolicies".equals(key)) {
            args.putString("load_uri", context.getString(R.string.app_privacy_policy_page_uri));
        } else if ("frg_download".equals(key)) {
            fragment = new OfflineListFragment();
        } else {
            // 0: all storages (frg_library, frg_libraryAll), 1: built-in, 2: removable.
            args.putInt("storage_location", "frg_libraryInternal".equals(key) ? 1 : "frg_libraryExternal".equals(key) ? 2 : 0);
            fragment = new OfflineLibraryFragment();
        }
        fragment.setArguments(args);
        return fragment;
    }

    /** The page at position, made or found again; finishUpdate() commits what this began. */
    public final Fragment getItemFragment(ViewGroup container, int position) {
        return (Fragment) instantiateItem(container, position);
    }

    public final void finishUpdate() {
        finishUpdate(container);
    }
}
