/*
 * Runs the game page in the in-app web view and relays messages between that page and the device.
 * onCreate sets up the browser and its file cache, then loads the page with the game server added
 * as the gs query parameter. Until WebView_FinishedLoading marks the page loaded, pause and resume
 * messages are not sent, and a deep link that arrives early waits in deepLinkURL. The static
 * WebView_ and action methods answer the page through InAppBrowser.sendJS, and they use _inst to
 * start intents or to restart the process.
 */
package com.drametor.luckystreak;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.util.Log;

import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONObject;

public class FullscreenActivity extends Activity {

    private static final String TAG = "FullscreenActivity";

    /**
     * Set in onCreate. The static helpers below reach the activity only through it, so they need
     * onCreate to have run.
     */
    public static FullscreenActivity _inst = null;
    public static String webViewURL = "";
    public static String gameServer = "";
    public static String userId = "";

    /**
     * False from each makeInitRequest until WebView_FinishedLoading. It gates the pause, resume
     * and deep-link messages.
     */
    private static boolean pageLoaded = false;
    /**
     * Holds the newest link not yet delivered. A second intent that arrives before loading ends
     * overwrites it, and sendDeepLink clears it.
     */
    private static String deepLinkURL = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _inst = this;
        InAppBrowser.Initialize(this, false, InAppBrowser.eViewState.ViewVisible, null);
        InAppBrowser.initCacheDb(this);
        InAppBrowser.cachedFilesExtensions = new HashSet<>(Arrays.asList(getResources().getStringArray(R.array.cached_files_extensions)));
        InAppBrowser.cacheHosts = getResources().getStringArray(R.array.cache_hosts);
        // The page load starts before the launch intent is read, so pageLoaded is already false
        // and any link from that intent waits.
        makeInitRequest(getString(R.string.web_url), getString(R.string.game_server), false, false);
        onDeepLink(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A link delivered to the running activity takes the same path as the link in the launch
        // intent.
        onDeepLink(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Before the page has loaded there is nothing to tell it, so the pause message is dropped,
        // not queued.
        if (pageLoaded) {
            InAppBrowser.sendJS(InAppBrowser.jsCmd.ePauseApp);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (pageLoaded) {
            InAppBrowser.sendJS(InAppBrowser.jsCmd.eResumeApp);
        }
    }

    private static void onDeepLink(Intent intent) {
        // Intents without data, such as a plain launcher start, leave a waiting link untouched.
        if (intent != null && intent.getData() != null) {
            deepLinkURL = intent.getData().toString();
            if (pageLoaded) {
                sendDeepLink();
            }
        }
    }

    private static void sendDeepLink() {
        try {
            JSONObject jObj = new JSONObject();
            jObj.put("action", "deepLinkURL");
            jObj.put("url", deepLinkURL);
            InAppBrowser.sendJS(InAppBrowser.jsCmd.eDeepLinkURL, jObj);
        } catch (Exception e) { Log.e(TAG, "sendDeepLink: " + e.toString()); }
        // Cleared even when building or sending the message failed, so each link is sent at most
        // once.
        deepLinkURL = null;
    }

    // both callers pass false, false: no option is taken yet
    public static void makeInitRequest(String web, String gs, boolean unusedFlag1, boolean unusedFlag2) {
        webViewURL = web;
        gameServer = gs;
        // Reset so that messages wait again until the new page finishes loading.
        pageLoaded = false;
        InAppBrowser.LoadURL(Uri.parse(web).buildUpon().appendQueryParameter("gs", gs).build().toString());
    }

    public static void WebView_FinishedLoading() {
        pageLoaded = true;
        InAppBrowser.sendJS(InAppBrowser.jsCmd.eOnPageFinished);
        // A link that arrived during loading is sent right after the page-finished message.
        if (deepLinkURL != null) {
            sendDeepLink();
        }
    }

    public static void getApp(String url) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        browserIntent.setData(Uri.parse(url));
        _inst.startActivity(browserIntent);
    }

    public static void rateApp() {
        getApp("market://details?id=" + _inst.getPackageName());
    }

    public static void updateApp() {
        rateApp();
    }

    public static void shutdownAndRestartApp() {
        Log.i(TAG, "shutdownAndRestartApp");
        // FLAG_CANCEL_CURRENT replaces any pending restart of this activity, so only one relaunch
        // is scheduled.
        PendingIntent restart = PendingIntent.getActivity(_inst, 0, new Intent(_inst, FullscreenActivity.class),
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) _inst.getSystemService(Context.ALARM_SERVICE);
        // The relaunch fires half a second later by wall clock, after the process below is gone.
        // Killing the process drops every static, so the app starts again with a fresh browser.
        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 500, restart);
        _inst.finish();
        Process.killProcess(Process.myPid());
    }

    // fbLogin / fbLogout
    public static void WebView_ReLogin(boolean useFacebook) {
        // Only the false case signs out first. Either way the page gets the same login answer that
        // loginMethod gives.
        if (!useFacebook) {
            FacebookMgr.logout();
        }
        WebView_UseFacebookAnswer(useFacebook);
    }

    // loginMethod: the page asks the player whether to sign in with Facebook
    public static void WebView_UseFacebookAnswer(boolean useFacebook) {
        try {
            // A null token, whether sign-in was refused or not tried, leaves fbToken out of the
            // answer, while useFacebook still echoes the request.
            String token = useFacebook ? FacebookMgr.login() : null;
            JSONObject jObj = new JSONObject();
            jObj.put("action", "login");
            jObj.put("useFacebook", useFacebook);
            if (token != null) {
                jObj.put("fbToken", token);
            }
            InAppBrowser.sendJS(InAppBrowser.jsCmd.eLogin, jObj);
        } catch (Exception e) { Log.e(TAG, "login: " + e.toString()); }
    }

    public static void WebView_GameServerLoggedIn(String id) {
        Log.i(TAG, "game server logged in: " + id);
        // BI.logEvent reads userId for every later event.
        userId = id;
    }

    public static void sendAdAvailableState() {
        try {
            JSONObject jObj = new JSONObject();
            jObj.put("action", "isAdAvailable");
            jObj.put("available", AdMediator.isRewardedAdAvailable());
            InAppBrowser.sendJS(InAppBrowser.jsCmd.eAdResponse, jObj);
        } catch (Exception e) { Log.e(TAG, "sendAdAvailableState: " + e.toString()); }
    }

    public static void playFreeCoinAd(JSONObject jObj) {
        try {
            // The page's own request object is sent back with rewarded added, so its other fields
            // return unchanged.
            jObj.put("rewarded", AdMediator.showRewardedAd());
            InAppBrowser.sendJS(InAppBrowser.jsCmd.eAdResponse, jObj);
        } catch (Exception e) { Log.e(TAG, "playFreeCoinAd: " + e.toString()); }
    }
}
