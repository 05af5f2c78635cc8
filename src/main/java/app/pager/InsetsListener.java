package app.pager;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import app.insets.OnInsetsListener;
import app.insets.ViewInsets;
import app.insets.WindowInsetsState;

public final class InsetsListener implements OnInsetsListener {
    public final PageContainer container;
    public final Rect tempRect;

    public InsetsListener(PageContainer container) {
        this.container = container;
        this.tempRect = new Rect();
    }

    @Override
    public final WindowInsetsState onApplyWindowInsets(View view, WindowInsetsState insets) {
        WindowInsetsState orig = ViewInsets.applyInsets(view, insets);
        if (orig.impl.isConsumed()) {
            return orig;
        }
        Rect rect = this.tempRect;
        rect.left = orig.getLeft();
        rect.top = orig.getTop();
        rect.right = orig.getRight();
        rect.bottom = orig.getBottom();
        ViewGroup viewGroup = this.container;
        int count = viewGroup.getChildCount();
        // Keep the smallest inset any child leaves on each side
        for (int i = 0; i < count; i++) {
            WindowInsetsState child = ViewInsets.dispatchInsets(viewGroup.getChildAt(i), orig);
            rect.left = Math.min(child.getLeft(), rect.left);
            rect.top = Math.min(child.getTop(), rect.top);
            rect.right = Math.min(child.getRight(), rect.right);
            rect.bottom = Math.min(child.getBottom(), rect.bottom);
        }
        WindowInsetsState applied = orig.replaceInsets(rect.left, rect.top, rect.right, rect.bottom);
        return applied;
    }
}
