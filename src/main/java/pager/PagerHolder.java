/*
 * Builds a PageRegistry over the tag list, installs it as the pager's adapter and adds the page
 * listener; selectTab switches pages by the tag's position in that list.
 */
package pager;

import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import java.util.List;

import jp.co.ixnerex.cencplayerlib.offline.app.ui.SwipeControlPager;

/** The home screen's pager with its pages, one per tab tag. */
public final class PagerHolder {
    public final SwipeControlPager pager;
    public final PageRegistry registry;

    public PagerHolder(FragmentManager fm, List<String> tags, SwipeControlPager pager, ViewPager.OnPageChangeListener listener) {
        this.pager = pager;
        // The pager is also the registry's container, and getItem takes its context from it.
        this.registry = new PageRegistry(fm, tags, pager);
        pager.setAdapter(registry);
        pager.addOnPageChangeListener(listener);
    }

    public final void selectTab(String tag) {
        // indexOf gives -1 for a tag that is not in the list.
        pager.setCurrentItem(registry.keys.indexOf(tag));
    }
}
