/*
 * Checks start-up and the browser's view states. It covers the page url built from the default
 * servers, the bridge object, the content view and the cache settings taken from resources. It
 * also covers the page-finished, pause and resume messages, the back key, deep links, and hiding
 * or showing the web view in the main activity or in BrowserActivity. Each test builds the
 * activity itself, some with a launching intent.
 */
package com.drametor.luckystreak;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends AppTest {

    private static final String PAGE_URL = "http://localhost:8080/?gs=http%3A%2F%2Flocalhost%3A8081%2F";

    @Test
    public void startLoadsThePageWithTheBridge() {
        start(null);
        assertSame(activity, FullscreenActivity._inst);
        assertEquals(PAGE_URL, lastUrl());
        // The web view is its own bridge object, so calls from the page land on the InAppBrowser
        // instance.
        assertSame(webView, shadowOf(webView).getJavascriptInterface("jsBridgeToNative"));
        // In the main activity the web view sits inside a layout that is the content view;
        // ViewChange toggles that layout's visibility.
        assertSame(webView.getParent(), shadowOf(activity).getContentView());
        assertEquals(View.VISIBLE, ((View) webView.getParent()).getVisibility());
        assertNotNull(webView.getBackground());
        assertEquals("http://localhost:8080/", FullscreenActivity.webViewURL);
        assertTrue(InAppBrowser.cachedFilesExtensions.contains("js"));
        assertArrayEquals(new String[] { "localhost:8080" }, InAppBrowser.cacheHosts);

        // another site opens in the browser, away from the bridge
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://example.com/"));
        assertEquals(PAGE_URL, lastUrl());
        assertEquals("http://example.com/", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void pageLoadedPauseAndResumeReachThePage() throws Exception {
        start(null);
        // Pausing and resuming before the page has finished send nothing, so the last loaded url
        // is still the page.
        controller.pause().resume();
        assertEquals("page not loaded yet: nothing sent", PAGE_URL, lastUrl());
        // onPageFinished is called directly, and the test expects it to end in the pageLoaded
        // answer.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, PAGE_URL);
        assertEquals("pageLoaded", lastAnswer().getString("action"));
        controller.pause();
        assertEquals("pauseApp", lastAnswer().getString("action"));
        controller.resume();
        assertEquals("resumeApp", lastAnswer().getString("action"));
    }

    @Test
    public void backKeyOnTheWebViewReachesThePage() throws Exception {
        start(null);
        // The back key is consumed and passed to the page, while other keys return false and fall
        // through.
        assertTrue(webView.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("backKeyPressed", lastAnswer().getString("action"));
        assertFalse(webView.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
    }

    @Test
    public void deepLinkReachesThePageOnceLoaded() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("luckystreak://bonus?id=1"));
        // The manifest routes luckystreak links to FullscreenActivity.
        assertEquals(FullscreenActivity.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0).activityInfo.name);
        start(link);
        // The link arrives before the page has finished, so it waits and only the page url has
        // been loaded.
        assertEquals(PAGE_URL, lastUrl());
        shadowOf(webView).getWebViewClient().onPageFinished(webView, PAGE_URL);
        assertEquals("deepLinkURL", lastAnswer().getString("action"));
        assertEquals("luckystreak://bonus?id=1", lastAnswer().getString("url"));

        // With the page already loaded, a new link is sent at once; its apostrophe is escaped as
        // &apos.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("luckystreak://news?t=it's")));
        assertEquals("an apostrophe stays inside the script's string", "luckystreak://news?t=it&aposs", lastAnswer().getString("url"));
    }

    @Test
    public void viewChangeHidesAndShowsTheWebViewInTheMainActivity() {
        start(null);
        View layout = (View) webView.getParent();
        InAppBrowser.ViewChange(InAppBrowser.eViewState.ViewHidden);
        assertEquals(View.INVISIBLE, layout.getVisibility());
        InAppBrowser.ViewChange(InAppBrowser.eViewState.ViewVisible);
        assertEquals(View.VISIBLE, layout.getVisibility());
    }

    @Test
    public void ownActivityShowsTheWebViewAndHidingKillsIt() throws Exception {
        start(null);
        // freshProcess clears the browser's statics, so Initialize builds a new browser, this time
        // in its own activity.
        freshProcess();
        InAppBrowser.Initialize(activity, true, InAppBrowser.eViewState.ViewVisible, null);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), started.getComponent().getClassName());
        // The browser activity is already visible, so a second request to show it starts nothing.
        InAppBrowser.ViewChange(InAppBrowser.eViewState.ViewVisible);
        assertNull("already visible: no second activity", shadowOf(activity).getNextStartedActivity());

        // Built by hand from the started intent; it takes the shared web view as its whole
        // content.
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, started).setup().get();
        assertSame(InAppBrowser.GetWebView(), shadowOf(browser).getContentView());
        // Hiding in own-activity mode finishes BrowserActivity instead of changing visibility.
        InAppBrowser.ViewChange(InAppBrowser.eViewState.ViewHidden);
        assertTrue(browser.isFinishing());
    }

    @Test
    public void clearCacheBeforeTheBrowserExistsRunsOnceItDoes() {
        // A clearCache call made before any browser exists is remembered and carried out once
        // start builds the web view.
        InAppBrowser.clearCache();
        start(null);
        assertTrue(shadowOf(webView).wasClearCacheCalled());
    }
}
