/*
 * Starts MainActivity under Robolectric and checks the WebView it shows, the bridge registered on
 * it and the JSON that init() returns. start() and bridge() are shared by the other bridge tests.
 */
package com.quavodex.signage.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.view.ViewGroup;
import android.webkit.WebView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static WebView start() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ViewGroup content = activity.findViewById(android.R.id.content);
        // setContentView made the WebView the only child of the content frame.
        return (WebView) content.getChildAt(0);
    }

    /** The bridge as the page's script gets it: the WebView's registered "Android" interface. */
    static WebAppInterface bridge() {
        return (WebAppInterface) Shadows.shadowOf(start()).getJavascriptInterface("Android");
    }

    @Test
    public void startShowsPlayerWithBridge() {
        WebView webView = start();
        // assertSame on the class means a subclass of WebAppInterface would fail.
        assertSame(WebAppInterface.class, Shadows.shadowOf(webView).getJavascriptInterface("Android").getClass());
        assertEquals("https://app.signage.example/", Shadows.shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void initReportsVersionAndServers() throws Exception {
        JsonNode info = new ObjectMapper().readTree(bridge().init());
        assertEquals("android-1.7.2", info.get("version").asText());
        // Both server addresses are expected under the same host as the loaded page, with auth
        // nested below api.
        assertEquals("https://app.signage.example/api", info.get("api_server").asText());
        assertEquals("https://app.signage.example/api/auth", info.get("auth_server").asText());
        // Only the presence of some OS text is checked, since its value depends on the runtime.
        assertFalse(info.get("os").asText().isEmpty());
    }
}
