package app.web;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

/**
 * Shows the progress bar while a page loads. Links that are not web pages (the app's own
 * "jp.co.rapidplayer:" links, store pages) go to the system as VIEW intents.
 */
public final class ProgressWebViewClient extends WebViewClient {
    public final Fragment fragment;
    public final ProgressBar progress;

    public ProgressWebViewClient(Fragment fragment, ProgressBar progress) {
        this.fragment = fragment;
        this.progress = progress;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String scheme = request.getUrl().getScheme();
        if ("http".equals(scheme) || "https".equals(scheme)) {
            return false;
        }
        fragment.startActivity(new Intent(Intent.ACTION_VIEW, request.getUrl()));
        return true;
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
        progress.setVisibility(View.VISIBLE);
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        progress.setVisibility(View.GONE);
    }
}
