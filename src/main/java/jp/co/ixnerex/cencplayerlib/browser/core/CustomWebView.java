/*
 * Adds a flag that tracks whether the current touch gesture has reached a vertical scroll edge.
 * Each ACTION_DOWN clears the flag, and onOverScrolled sets it once the WebView reports vertical
 * clamping, so it stays true until the next touch begins.
 */
package jp.co.ixnerex.cencplayerlib.browser.core;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

/** 各種カスタマイズを加えたWebView. */
public class CustomWebView extends WebView {

    /** 縦方向に端までスクロールされたかどうかのフラグ. */
    public boolean overscrolled = true;

    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** {@inheritDoc} */
    @Override
    public final void onOverScrolled(
            int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        if (clampedY) {
            overscrolled = true;
        }

        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
    }

    /** {@inheritDoc} */
    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            overscrolled = false;
        }

        return super.onTouchEvent(event);
    }
}
