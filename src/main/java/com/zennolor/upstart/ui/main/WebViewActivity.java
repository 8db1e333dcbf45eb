/*
 * launch packs the url and title into intent extras. onCreate makes a WebView the whole content,
 * shows the title with an Up arrow and loads the url.
 */
package com.zennolor.upstart.ui.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.zennolor.upstart.ui.base.BaseActivity;

/**
 * Shows one page, a web url or a file:///android_asset page, under the given title.
 */
public class WebViewActivity extends BaseActivity {

    public static void launch(Context context, String url, String title) {
        Intent intent = new Intent(context, WebViewActivity.class)
                .putExtra("url", url)
                .putExtra("title", title);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the context field that BaseActivity sets in onCreate, so this must run after
        // super.onCreate.
        WebView webView = new WebView(context);
        setContentView(webView);
        setupActionBar();
        setActionBarTitle(getIntent().getStringExtra("title"));
        // The url extra is loaded as given, whether it is a web address or an asset page.
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
