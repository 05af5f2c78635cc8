/*
 * Passes window insets applied to a ViewPager on to every child page and reports back what they
 * leave. Each child gets the same unconsumed insets rather than what a sibling left. The result
 * keeps, per side, the smallest system-window inset any child returned, and never more than the
 * pager's own.
 */
package app.pager;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.viewpager.widget.ViewPager;

public final class InsetsListener implements OnApplyWindowInsetsListener {
    public final ViewPager container;
    /**
     * Reused on each call to hold the running per-side minimum.
     */
    public final Rect tempRect;

    public InsetsListener(ViewPager container) {
        this.container = container;
        this.tempRect = new Rect();
    }

    @Override
    public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        WindowInsetsCompat orig = ViewCompat.onApplyWindowInsets(view, insets);
        // Consumed insets are returned unchanged and never reach the children.
        if (orig.isConsumed()) {
            return orig;
        }
        Rect rect = this.tempRect;
        rect.left = orig.getSystemWindowInsetLeft();
        rect.top = orig.getSystemWindowInsetTop();
        rect.right = orig.getSystemWindowInsetRight();
        rect.bottom = orig.getSystemWindowInsetBottom();
        ViewGroup viewGroup = this.container;
        int count = viewGroup.getChildCount();
        // Keep the smallest inset any child leaves on each side
        for (int i = 0; i < count; i++) {
            WindowInsetsCompat child = ViewCompat.dispatchApplyWindowInsets(viewGroup.getChildAt(i), orig);
            // Example: pager top 63, one child returns top 0 and another 63, so top ends at 0.
            rect.left = Math.min(child.getSystemWindowInsetLeft(), rect.left);
            rect.top = Math.min(child.getSystemWindowInsetTop(), rect.top);
            rect.right = Math.min(child.getSystemWindowInsetRight(), rect.right);
            rect.bottom = Math.min(child.getSystemWindowInsetBottom(), rect.bottom);
        }
        return orig.replaceSystemWindowInsets(rect.left, rect.top, rect.right, rect.bottom);
    }
}
