package com.drametor.luckystreak;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;

// shows InAppBrowser's web view when it runs in its own activity
public class BrowserActivity extends Activity {

    private static BrowserActivity _inst = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _inst = this;
        WebView webView = InAppBrowser.GetWebView();
        // an earlier BrowserActivity may still hold it
        if (webView.getParent() != null) {
            ((ViewGroup) webView.getParent()).removeView(webView);
        }
        setContentView(webView);
    }

    public static void killMeNow() {
        if (_inst != null) {
            _inst.finish();
            _inst = null;
        }
    }
}
