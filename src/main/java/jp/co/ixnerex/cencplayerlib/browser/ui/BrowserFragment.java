/*
 * Hosts a CustomWebView inside a swipe-to-refresh layout and keeps the fragment instance across
 * configuration changes. onCreate reads an optional start URL from the arguments. onCreateView
 * inflates a fresh layout and releases any earlier WebView. It then sets up the new one with a
 * progress client, JavaScript, a wide viewport and a user agent that carries a stored per-install
 * ID and the platform, and finally restores saved state or loads the start URL. The WebView is
 * resumed in onStart, paused in onStop, saved in onSaveInstanceState and destroyed in onDestroy.
 */
package jp.co.ixnerex.cencplayerlib.browser.ui;

import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import useragent.UserAgentBuilder;
import app.web.ProgressWebViewClient;

import java.util.HashMap;
import java.util.UUID;

import jp.co.rapidplayer.R;
import jp.co.ixnerex.cencplayerlib.browser.core.CustomWebView;

import util.DeviceUtil;

/** WebViewを格納するフラグメント. */
public class BrowserFragment extends Fragment {

    /** オプション: 起動時にWebViewにロードさせるURL. */
    public String loadUri;

    public CustomWebView webView;

    /** この変数は常に true となる. */
    public final boolean retainState;

    /** コンストラクタ. */
    public BrowserFragment() {
        this.retainState = true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Because the instance is retained, webView survives a rotation, which is why onCreateView
        // destroys the old one before taking the new one.
        setRetainInstance(true); // フラグメントを再生成しない.
        if (getArguments() != null) {
            this.loadUri = getArguments().getString("load_uri");
        }
    }

    /** {@inheritDoc} */
    @Override
    public final View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.web_fragment, container, false);

        // webViewを捕まえる.
        if (this.webView != null) {
            // The retained fragment's previous view (before a rotation) is let go of.
            this.webView.destroy();
        }
        // Later steps assume the layout provides R.id.web_view: restore and load below, and
        // onStart, onStop and onSaveInstanceState, use webView without a null check.
        this.webView = rootView.findViewById(R.id.web_view);
        ProgressBar loadingProgress = rootView.findViewById(R.id.loading_progress);

        if (this.webView != null) {
            this.webView.setWebViewClient(new ProgressWebViewClient(this, loadingProgress));
            this.webView.setWebChromeClient(new WebChromeClient());

            // UserAgentを上書きし JavaScript, ViewPort の設定.
            WebSettings settings = this.webView.getSettings();
            SharedPreferences pref =
                    PreferenceManager.getDefaultSharedPreferences(getActivity().getApplication());
            String id = pref.getString("application_id", null);

            // The ID is made once per install from a random UUID and stored under application_id,
            // so every later fragment reuses it. commit writes it synchronously before the user
            // agent is built.
            if (id == null) {
                id = UUID.randomUUID().toString();
                pref.edit().putString("application_id", id).commit();
            }

            UserAgentBuilder uaBuilder =
                    new UserAgentBuilder(getActivity().getApplication(), id);
            String uaString = settings.getUserAgentString();
            HashMap<String, String> identityMap = new HashMap<>();

            // platform is AndroidTV on television devices and Android otherwise. This map is
            // passed to the builder with WebView's default user agent string.
            identityMap.put(
                    "platform",
                    DeviceUtil.isTelevision(getContext()) ? "AndroidTV" : "Android");

            uaString = uaBuilder.build(uaString, identityMap);

            settings.setUserAgentString(uaString);
            settings.setJavaScriptEnabled(true);
            settings.setUseWideViewPort(true);
            settings.setLoadWithOverviewMode(true);

            // Remote WebView debugging is switched on only when the app is built with
            // FLAG_DEBUGGABLE. The setting is static, so it applies to every WebView in the
            // process.
            WebView.setWebContentsDebuggingEnabled(
                    (getActivity().getApplicationInfo().flags
                                    & ApplicationInfo.FLAG_DEBUGGABLE)
                            != 0);
        }

        // Saved state takes priority over loadUri, so after a restore the page the user was on is
        // shown, not the start URL.
        if (savedInstanceState != null) {
            this.webView.restoreState(savedInstanceState);
        } else if (loadUri != null) {
            this.webView.loadUrl(loadUri);
        }

        return rootView;
    }

    /** {@inheritDoc} */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        SwipeRefreshLayout swipeRefresh = view.findViewById(R.id.swipe_refresh);

        swipeRefresh.setOnRefreshListener(
                () -> {
                    if (swipeRefresh != null) {
                        webView.reload();
                        // The spinner is stopped as soon as the reload starts, not when the page
                        // finishes loading.
                        swipeRefresh.setRefreshing(false);
                    }
                });
        // The layout treats the child as still able to scroll up until the page is at scrollY 0,
        // so a pull gesture refreshes only from the top.
        swipeRefresh.setOnChildScrollUpCallback(
                (parent, child) -> webView.getScrollY() != 0);
    }

    /** {@inheritDoc} */
    @Override
    public final void onDestroy() {
        if (this.webView != null) {
            // The WebView is destroyed only when the retained fragment itself is destroyed, not
            // each time its view is rebuilt.
            this.webView.destroy();
            this.webView = null;
        }
        super.onDestroy();
    }

    /** {@inheritDoc} */
    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The WebView's back/forward history goes into the fragment's bundle, which onCreateView
        // receives and restores.
        this.webView.saveState(outState);
    }

    /** {@inheritDoc} */
    @Override
    public final void onStart() {
        super.onStart();
        // The WebView follows the fragment's visible lifecycle: it is resumed on start and paused
        // on stop.
        this.webView.onResume();
    }

    /** {@inheritDoc} */
    @Override
    public final void onStop() {
        super.onStop();
        this.webView.onPause();
    }
}
