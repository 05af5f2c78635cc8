package jp.co.ixnerex.cencplayerlib.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import jp.co.rapidplayer.R;
import jp.co.ixnerex.cencplayerlib.browser.ui.BrowserFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class WebViewDialogTest {
    private static final String PAGE = "http://127.0.0.1:8089/help.html";

    private BrowserFragment open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewDialog.class)
                .putExtra("dialog_title", "Help").putExtra("dialog_content", PAGE);
        WebViewDialog dialog = Robolectric.buildActivity(WebViewDialog.class, intent).setup().get();
        assertEquals("Help", dialog.getTitle().toString());
        return (BrowserFragment) dialog.getSupportFragmentManager().findFragmentById(R.id.popup_webview_fragment);
    }

    /** J5: the web dialog shows its page in the browser fragment, with the app's user agent and JavaScript on. */
    @Test
    public void dialogLoadsItsPageWithTheAppUserAgent() {
        BrowserFragment browser = open();
        assertEquals(PAGE, shadowOf(browser.webView).getLastLoadedUrl());
        String id = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("application_id", null);
        String userAgent = browser.webView.getSettings().getUserAgentString();
        assertTrue(userAgent, userAgent.contains(" jp.co.rapidplayer/") && userAgent.endsWith("(platform=Android; id=" + id + ")"));
        assertTrue(browser.webView.getSettings().getJavaScriptEnabled());
    }

    /** A page the user went on to stays when the dialog comes back from the background. */
    @Test
    public void returningKeepsThePageTheUserWentOnTo() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewDialog.class).putExtra("dialog_content", PAGE);
        ActivityController<WebViewDialog> controller = Robolectric.buildActivity(WebViewDialog.class, intent).setup();
        BrowserFragment browser = (BrowserFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.popup_webview_fragment);
        browser.webView.loadUrl("http://127.0.0.1:8089/portal.html");
        controller.pause().stop().restart().start().resume();
        assertEquals("http://127.0.0.1:8089/portal.html", browser.webView.getUrl());
    }

    /** Pulling down at the top of the page reloads it; below the top the gesture scrolls the page. */
    @Test
    public void pullToRefreshReloadsAtTheTopOnly() throws Exception {
        BrowserFragment browser = open();
        SwipeRefreshLayout swipe = browser.getView().findViewById(R.id.swipe_refresh);
        assertFalse(swipe.canChildScrollUp());
        pull(swipe);
        assertEquals(1, shadowOf(browser.webView).getReloadInvocations());
        assertFalse(swipe.isRefreshing());

        browser.webView.scrollTo(0, 100);
        assertTrue(swipe.canChildScrollUp());
    }

    /** The gesture ends in an animation that Robolectric never draws: its listener is called as the animation's end would. */
    private static void pull(SwipeRefreshLayout swipe) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }
}
