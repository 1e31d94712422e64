/*
 * Shows a full-screen WebView with JavaScript on, gives its page script a WebAppInterface under
 * the name Android, then loads the player page.
 */
package com.quavodex.signage.android;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // The interface is registered before loadUrl, so the first page loaded already finds the
        // Android object.
        webView.addJavascriptInterface(new WebAppInterface(this), "Android");
        setContentView(webView);
        webView.loadUrl("https://app.signage.example/");
    }
}
