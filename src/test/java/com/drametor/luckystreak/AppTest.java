package com.drametor.luckystreak;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

// starts the app as its launcher does; the page is played through the bridge
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    ActivityController<FullscreenActivity> controller;
    FullscreenActivity activity;
    WebView webView;

    // InAppBrowser keeps its browser in statics: each test starts as a fresh process would
    @Before
    public void freshProcess() throws Exception {
        for (String name : new String[] { "_Inst", "_isJSInterfaceLoaded", "initCacheOnInit", "clearCacheOnInit" }) {
            Field field = InAppBrowser.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, field.getType() == boolean.class ? false : null);
        }
    }

    void start(Intent intent) {
        controller = Robolectric.buildActivity(FullscreenActivity.class, intent).setup();
        activity = controller.get();
        webView = InAppBrowser.GetWebView();
    }

    void callNative(String json) {
        ((InAppBrowser) shadowOf(webView).getJavascriptInterface("jsBridgeToNative")).callNative(json);
    }

    String lastUrl() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    // the JSON of the last javascript:native_callback('...') sent to the page
    JSONObject lastAnswer() throws Exception {
        String url = lastUrl();
        String prefix = "javascript:native_callback('";
        if (!url.startsWith(prefix)) {
            throw new AssertionError("no answer to the page: " + url);
        }
        return new JSONObject(url.substring(prefix.length(), url.length() - 2));
    }
}
