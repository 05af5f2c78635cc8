package tasks;

import java.util.Objects;

import jp.co.ixnerex.cencplayerlib.browser.ui.BrowserFragment;

/** Posted work by kind. 9: load the URL b in the browser page a, once its WebView exists. */
public final class MultiRunnable implements Runnable {
    public final int kind;
    public final Object a;
    public final Object b;

    public MultiRunnable(int kind, Object a, Object b) {
        this.kind = kind;
        this.a = a;
        this.b = b;
    }

    @Override
    public final void run() {
        BrowserFragment browser = (BrowserFragment) a;
        if (browser.webView != null && !Objects.equals(browser.webView.getUrl(), b)) {
            browser.webView.loadUrl((String) b);
        }
    }
}
