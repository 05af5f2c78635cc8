package tasks;

import java.util.Objects;

import jp.co.ixnerex.cencplayerlib.browser.ui.BrowserFragment;

/** Posted work by kind. 9: load the URL in the browser page, once its WebView exists. */
public final class MultiRunnable implements Runnable {
    public final int kind;
    public final Object page;
    public final Object url;

    public MultiRunnable(int kind, Object page, Object url) {
        this.kind = kind;
        this.page = page;
        this.url = url;
    }

    @Override
    public final void run() {
        BrowserFragment browser = (BrowserFragment) page;
        if (browser.webView != null && !Objects.equals(browser.webView.getUrl(), url)) {
            browser.webView.loadUrl((String) url);
        }
    }
}
