package jp.co.ixnerex.cencplayerlib.browser;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;


import jp.co.rapidplayer.R;
import jp.co.ixnerex.cencplayerlib.browser.ui.BrowserFragment;

/**
 * WebViewを表示するDialog用アクティビティ.
 */
public class WebViewDialog extends AppCompatActivity {

    /**
     * コンテントURI.
     */
    public String contentUrl;

    /** {@inheritDoc} */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        String title = getString(R.string.app_name);
        // Without extras, the title stays the app name and contentUrl stays null. With extras, a
        // missing "dialog_title" key gives a null title.
        if (bundle != null) {
            title = bundle.getString("dialog_title");
            contentUrl = bundle.getString("dialog_content");
        }
        setContentView(R.layout.webview_dialog);
        setTitle(title);

        // AppCompatActivityへの対応.
        Toolbar toolbar = findViewById(R.id.toolbar);

        getDelegate().setSupportActionBar(toolbar);

        // サイズのmax設定.
        Window window = getWindow();
        // Fills the whole screen whatever size the dialog theme would give.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /** {@inheritDoc} */
    @Override
    public final void onStart() {
        super.onStart();
        BrowserFragment bf =
                (BrowserFragment) getSupportFragmentManager().findFragmentById(R.id.popup_webview_fragment);
        // Loads contentUrl only while the WebView shows no page yet, so the page the user went on
        // to survives each onStart, for example after returning from the background.
        if (bf.webView.getUrl() == null && contentUrl != null) {
            bf.webView.loadUrl(contentUrl);
        }
    }

    /** {@inheritDoc} */
    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.dialog, menu);
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.

        if (item.getItemId() == R.id.action_dialog_close) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }
}
