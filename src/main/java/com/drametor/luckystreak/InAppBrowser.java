/*
 * Wraps one WebView that hosts a web game page and links it with native features. Static entry
 * points post their work to the UI thread through the main activity, so Initialize must run first:
 * it stores that activity and creates the single shared instance. Native code sends JSON to the
 * page by loading javascript: URLs that call native_callback. The page calls back through
 * callNative, which turns an action string into a numeric code and dispatches it. A small
 * view-state machine shows the page either in its own activity or as the main activity's content
 * view. A custom WebViewClient can serve selected resources from a local cache database.
 */
package com.drametor.luckystreak;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as both the on-screen WebView and the object exposed to page script. Most of its state is
 * static, so it is built to have a single live instance.
 */
public class InAppBrowser extends WebView {

    /**
     * Commands sent from native code to the page. In sendJS, pause, resume, back key and
     * page-loaded become fixed action objects, while every other value forwards a JSON object
     * supplied by the caller.
     */
    public static enum jsCmd { eApptentive, eBackKeyPressed, eLogin, eOnPageFinished, eFacebookResponse, eStoreResponse, eDeepLink, eDeepLinkURL, ePauseApp, eResumeApp, eAdResponse };
    /**
     * In this class only HttpNone (LoadURL found no instance) and HttpErrTimeOut (any load error)
     * are ever assigned to _HttpState.
     */
    public static enum eHttpState { HttpNone, HttpLoading, HttpLoadingProgress, HttpComplete, HttpErrTimeOut, HttpErrUnreachable };
    /**
     * The switches in this class treat ViewErrVersion like ViewDestroyed: requests made in either
     * state leave the state unchanged.
     */
    public static enum eViewState { ViewDestroyed, ViewErrVersion, ViewDettached, ViewHidden, ViewVisible };

    private static final String TAG = "InAppBrowser";
    /**
     * Name of the global object that page script sees, so the page calls
     * jsBridgeToNative.callNative(jsonString).
     */
    private static final String JS_INTERFACE_NAME = "jsBridgeToNative";

    /**
     * Assigned only by Initialize. Every static method posts through it with runOnUiThread, so
     * calling one before Initialize dereferences null.
     */
    private static Activity _mainActivity = null;
    /**
     * Stays null until the runnable posted by Initialize has run. A call made right after
     * Initialize returns can therefore still find it null.
     */
    private static InAppBrowser _Inst = null;

    /**
     * Built only in main-activity mode. It holds this WebView at full size and becomes the
     * activity's content view in makeWebViewVisible.
     */
    private static LinearLayout _layout = null;
    private final Browser_WebViewClient webViewClient;

    private static eViewState _ViewState = eViewState.ViewDestroyed;
    private static eHttpState _HttpState = eHttpState.HttpNone;
    /**
     * Chooses between the two ViewChange paths. The constructor also reads it in createLayout,
     * which is why Initialize sets it before posting the instance creation.
     */
    private static boolean _isSeparateActivity = false;
    /**
     * Ensures addJavascriptInterface runs once, on the first LoadURL, and not again on later
     * loads.
     */
    private static boolean _isJSInterfaceLoaded = false;
    /**
     * Deferred request flags. initCacheDb and clearCache set them when no instance exists yet. The
     * Initialize runnable applies them after building the instance, and the methods clear them
     * once the work is done.
     */
    private static boolean initCacheOnInit = false;
    private static boolean clearCacheOnInit = false;

    /**
     * Returns null until the Initialize runnable has created the instance.
     */
    public static WebView GetWebView() { return _Inst; }
    /**
     * File extensions, without the dot, that shouldCacheUrl accepts. When null, no URL is cached.
     */
    public static Set<String> cachedFilesExtensions;
    /**
     * Host substrings. A URL that contains any of them is judged by its extension alone, before
     * the webViewURL check is made.
     */
    public static String [] cacheHosts;

    /**
     * A repeated call only applies a pending cache clear and returns. The first call posts one
     * runnable that does these steps in order: build the instance, apply the deferred clear and
     * cache-db requests, mark it ViewDettached, queue the first load, then request the initial
     * view state. Any exception marks the view ViewDestroyed.
     */
    public static void Initialize(Activity mainActivity, boolean separateActivity, final eViewState initialViewState, final String initialURL) {

        if (_Inst != null) {
            Log.w(TAG, "Already initialized");
            if (clearCacheOnInit) {
                clearCache();
            }
            return;
        }

        _isSeparateActivity = separateActivity;
        _mainActivity = mainActivity;

        _mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The constructor calls createLayout, which depends on _isSeparateActivity
                    // having been set above.
                    _Inst = new InAppBrowser(_mainActivity);
                    // _Inst is now non-null, so clearCache clears at once and resets the flag. It
                    // does not defer again.
                    if (clearCacheOnInit) {
                        clearCache();
                    }
                    if (initCacheOnInit) {
                        initCacheDb(_mainActivity);
                    }
                    // ViewChange compares each request with this value. Starting from
                    // ViewDettached means a ViewVisible request in main mode goes through the
                    // setContentView branch.
                    _ViewState = eViewState.ViewDettached;
                    if (initialURL != null) {
                        // LoadURL posts its own runnable, so the page starts loading only after
                        // this runnable has finished.
                        LoadURL(initialURL);
                    }
                    ViewChange(initialViewState);
                } catch (Exception e) {
                    Log.e(TAG, "InAppBrowser.Initialize = " + e.toString());
                    setViewState(eViewState.ViewDestroyed);
                }
            }
        });
    }

    /**
     * Loads on the UI thread. The bridge is registered before the first loadUrl, so that page can
     * already see jsBridgeToNative.
     */
    public static void LoadURL(final String url) {
        _mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.i(TAG, "Loading url: " + url);
                    if (_Inst == null) {
                        Log.e(TAG, "Loading url: Found null _WebView");
                        setHttpState(eHttpState.HttpNone);
                        return;
                    }
                    if ( ! _isJSInterfaceLoaded){
                        _Inst.addJavascriptInterface(_Inst, JS_INTERFACE_NAME);
                        _isJSInterfaceLoaded = true;
                    }
                    _Inst.loadUrl(url);
                } catch (Exception e) {
                    // On failure the view is marked ViewDestroyed, the same as when Initialize
                    // fails.
                    Log.e(TAG, "destroyWebView = " + e.toString());
                    setViewState(eViewState.ViewDestroyed);
                }
            }
        });
    }

    /**
     * Builds a one-key object such as {"action":"pauseApp"}. If JSON building throws, the result
     * stays "".
     */
    private static String toJsonString(String action) {
        String json = "";
        try {
            JSONObject  jObj = new JSONObject();
            jObj.put("action", action);
            json = jObj.toString();
        } catch (Exception e) { Log.e(TAG, "err processing permissions: " + e.toString());	}
        return json;
    }

    public static void sendJS(final jsCmd cmd) {
        sendJS(cmd, null);
    }

    /**
     * Wraps the JSON in a single-quoted JavaScript string passed to native_callback. Nothing is
     * sent while _Inst is null. The payload commands need a non-null jObj; a null one throws
     * inside the runnable, and the exception is only logged.
     */
    public static void sendJS(final jsCmd cmd, final JSONObject jObj) {
        _mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (_Inst != null) {
                        switch (cmd) {
                            case ePauseApp:
                                _Inst.loadUrl("javascript:native_callback('" + toJsonString("pauseApp") + "')");
                                break;
                            case eResumeApp:
                                _Inst.loadUrl("javascript:native_callback('" + toJsonString("resumeApp") + "')");
                                break;
                            case eBackKeyPressed:
                                _Inst.loadUrl("javascript:native_callback('" + toJsonString("backKeyPressed") + "')");
                                break;
                            case eOnPageFinished:
                                _Inst.loadUrl("javascript:native_callback('" + toJsonString("pageLoaded") + "')");
                                break;
                            case eLogin: case eDeepLinkURL: case eApptentive: case eDeepLink: case eStoreResponse: case eFacebookResponse: case eAdResponse:
                                //important: replace all quotes ' for &apos
                                String formattedStr = jObj.toString().replaceAll("'","&apos");
                                _Inst.loadUrl("javascript:native_callback('" + formattedStr + "')");
                                break;
                        }
                    }
                } catch(Exception e) {
                    Log.e(TAG, "sendJS : " + e.toString());
                }
            }
        });
    }

    // JS Interface
    @JavascriptInterface
    public void callNative(final String jsonStr) {
        // Page script calls this through the bridge on a WebView background thread, not the UI
        // thread. The action string is first turned into a code and then dispatched. An unknown
        // action gives -1, which matches no case, so it is ignored. A missing "action" key throws
        // JSONException, which is logged.
        try {
            int actionCode = 0;
            Log.d(TAG, "callNative: " + jsonStr);
            final JSONObject jObj = new JSONObject(jsonStr);
            String action = jObj.getString("action");
            switch(action) {
                case "apptentive":          actionCode = 0; break;
                case "backgroundApp":       actionCode = 28; break;
                case "closeApp":            actionCode = 8; break;
                case "fbDeleteAppRequest":  actionCode = 13; break;
                case "fbGetAppRequests":    actionCode = 11; break;
                case "fbGetNextPageInvitableFriends": actionCode = 14; break;
                case "fbLogin":             actionCode = 9; break;
                case "fbLogout":            actionCode = 10; break;
                case "fbOgPost":            actionCode = 18; break;
                case "fbRequestPublishPermissions": actionCode = 19;break;
                case "fbSendAppRequest":    actionCode = 12; break;
                case "fbSendFeed":          actionCode = 16; break;
                case "fbSendInvite":        actionCode = 15; break;
                case "fbSendScore":         actionCode = 17; break;
                case "forceGC":             actionCode = 1; break;
                case "gameServerLoggedIn":  actionCode = 20; break;
                case "getApp":              actionCode = 3; break;
                case "isAdAvailable":       actionCode = 6; break;
                case "launchPage":          actionCode = 2; break;
                case "loginMethod":         actionCode = 21; break;
                case "logEvent":            actionCode = 25; break;
                case "purchase":            actionCode = 23; break;
                case "queryStore":          actionCode = 24; break;
                case "rateApp":             actionCode = 4; break;
                case "serverSelect":        actionCode = 22; break;
                case "showAd":              actionCode = 7; break;
                case "hideBusy":            actionCode = 27; break;
                case "showBusy":            actionCode = 26; break;
                case "updateApp":           actionCode = 5; break;
                case "clearWebCache":       actionCode = 29; break;
                default:                    actionCode = -1; break;
            }
            switch(actionCode) {
                case 0: ApptentiveMgr.parseAction(jObj);
                    // falls through to the GC request
                case 1: System.gc(); break;
                // Opens the page's "url" with ACTION_VIEW from FullscreenActivity._inst, so the
                // system picks the app that handles it.
                case 2:{
                    String url = jObj.getString("url");
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                    browserIntent.setData(Uri.parse(url));
                    FullscreenActivity._inst.startActivity(browserIntent);
                }break;
                case 3: {
                    String url = jObj.getString("url");
                    FullscreenActivity.getApp(url);
                }break;
                case 4: FullscreenActivity.rateApp(); break;
                case 5: FullscreenActivity.updateApp(); break;
                case 6: FullscreenActivity.sendAdAvailableState(); break;
                // An interstitial is shown only when "type" is "inter" and "maxCount" parses as an
                // int. For example, {"type":"inter","maxCount":"3"} calls
                // AdMob_ShowInterstitial(3). Any other type, a missing key or a bad number falls
                // back to playFreeCoinAd with the whole object.
                case 7: {
                    boolean bPlayedInterstitial = false;
                    try{
                        String type = jObj.getString("type");
                        if(type.equals("inter")) {
                            String maxCount = jObj.getString("maxCount");
                            int max = Integer.parseInt(maxCount);
                            AdMediator.AdMob_ShowInterstitial(max);
                            bPlayedInterstitial = true;
                        }
                    }catch (Exception e){
                        Log.e(TAG,"callNative: showAd error parsing type: "+ e.toString());
                    }
                    if(!bPlayedInterstitial){
                        FullscreenActivity.playFreeCoinAd(jObj);
                    }
                }break;
                case 8:{
                    Log.d(TAG, "js requesting closeApp");
                    _mainActivity.finish();
                }break;
                case 9: FullscreenActivity.WebView_ReLogin(true); break;
                case 10: FullscreenActivity.WebView_ReLogin(false);break;
                case 11: FacebookMgr.getAppRequests(jObj); break;
                case 12: FacebookMgr.sendAppRequest(jObj); break;
                case 13: FacebookMgr.deleteAppRequest(jObj); break;
                case 14: FacebookMgr.getNextPageInvitableFriends(); break;
                case 15: FacebookMgr.sendInvite(jObj); break;
                case 16: FacebookMgr.sendFeed(jObj); break;
                case 17: FacebookMgr.postMyScore(jObj); break;
                case 18: FacebookMgr.sendOgPost(jObj); break;
                // Cases 19 to 22 read required keys with getString/getBoolean. A missing key
                // throws JSONException, so that action does nothing beyond the log line.
                case 19: FacebookMgr.requestPublishPermissions(jObj.getString("permissions")); break;
                case 20: FullscreenActivity.WebView_GameServerLoggedIn(jObj.getString("userId")); break;
                case 21: FullscreenActivity.WebView_UseFacebookAnswer(jObj.getBoolean("useFacebook")); break;
                case 22: FullscreenActivity.makeInitRequest(jObj.getString("web"),jObj.getString("gs"), false, false); break;
                // IAP.purchase gets the raw JSON text, unlike the other handlers, which get the
                // parsed object.
                case 23: IAP.purchase(jsonStr); break;
                case 24: IAP.queryStore(jObj); break;
                case 25: BI.logEvent(jObj); break;
                // Uses this WebView's own context for the busy dialog.
                case 26: showBusy(getContext(), jObj); break;
                case 27: hideBusy(); break;
                case 28: {
                    Log.d(TAG, "js requesting backgroundApp");
                    // Passing true moves the whole task to the back, even when the main activity
                    // is not the task root.
                    _mainActivity.moveTaskToBack(true);
                }break;
                case 29: {
                    // callNative runs off the UI thread, so the WebView cache clear and the
                    // restart are posted to the UI thread. They run there in that order.
                    _mainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            InAppBrowser.clearCache();
                            FullscreenActivity.shutdownAndRestartApp();
                        }
                    });
                }break;
            }
        } catch (JSONException e) {
            // Only JSONException is caught here. Other runtime exceptions from the handlers are
            // not caught in this method.
            Log.e(TAG, "jsonFromJS: " + e.toString());
        }
    }

    /**
     * Starts BrowserActivity and records ViewVisible as soon as startActivity returns, before the
     * new activity is actually on screen.
     */
    private static void LaunchBrowserActivity() {
        Log.d(TAG, "LaunchBrowserActivity...");
        _mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Intent intent = new Intent(_mainActivity, BrowserActivity.class);
                    _mainActivity.startActivity(intent);
                    setViewState(eViewState.ViewVisible);
                } catch (Exception e) {
                    Log.e(TAG, "LaunchBrowserActivity = " + e.toString());
                }
            }
        });
    }

    /**
     * Handles every hide-type request in separate-activity mode: ViewDestroyed, ViewDettached and
     * ViewHidden all end up recorded as ViewDettached.
     */
    public static void killActivity() {
        BrowserActivity.killMeNow();
        setViewState(eViewState.ViewDettached);
    }

    /**
     * Both paths post to the UI thread, so the state change happens after this call returns.
     */
    public static void ViewChange(final eViewState vs) {
        if (_isSeparateActivity)
            ViewChangeInActivity(vs);
        else
            ViewChangeInMain(vs);
    }

    /**
     * In separate-activity mode only two outcomes exist: the browser activity is launched or it is
     * killed.
     */
    public static void ViewChangeInActivity(final eViewState vs) {
        _mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.i(TAG, "ViewChangeInActivity req=" + vs.name() + " current= " + _ViewState.name());
                    // Repeating the current state changes nothing. For example, ViewVisible while
                    // already visible does not start a second activity.
                    if (vs == _ViewState) {
                        setViewState(_ViewState);
                    } else {
                        switch (vs) {
                            case ViewDestroyed:
                            case ViewDettached:
                            case ViewHidden:
                                killActivity();
                                break;
                            case ViewVisible:
                                LaunchBrowserActivity();
                                break;
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "destroyWebView = " + e.toString());
                    setViewState(eViewState.ViewDestroyed);
                }
            }
        });
    }

    /**
     * Maps each request to an instance method. Those methods read _ViewState again inside a second
     * posted runnable, so the transition is checked against the state at that later moment.
     */
    public static void ViewChangeInMain(final eViewState vs) {
        _mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.i(TAG, "ViewChangeInMain req=" + vs.name() + " current= " + _ViewState.name());
                    if (vs == _ViewState) {
                        setViewState(_ViewState);
                    } else {
                        switch (vs) {
                            case ViewDestroyed:
                                _Inst.destroyWebView();
                                break;
                            case ViewDettached:
                                _Inst.removeWebView();
                                break;
                            case ViewHidden:
                                _Inst.makeWebViewVisible(false);
                                break;
                            case ViewVisible:
                                _Inst.makeWebViewVisible(true);
                                break;
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "destroyWebView = " + e.toString());
                    setViewState(eViewState.ViewDestroyed);
                }
            }
        });
    }

    /**
     * Order matters: settings and clients are attached first, and createLayout then places this
     * view in the layout in main-activity mode.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public InAppBrowser(Context context) {
        super(context);

        addSettings();
        webViewClient = new Browser_WebViewClient(context);
        setWebViewClient(webViewClient);
        setWebChromeClient(new Browser_WebChromeClient());

        setBackgroundColor(Color.TRANSPARENT);
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);
        createLayout(context);
    }

    private void addSettings() {

        // CookieManager is process-wide, so accepting cookies here applies to every WebView in the
        // app.
        CookieManager.getInstance().setAcceptCookie(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            CookieManager.getInstance().setAcceptThirdPartyCookies(this, true);
        // JavaScript must be on for native_callback and the jsBridgeToNative bridge to work.
        getSettings().setJavaScriptEnabled(true);
        getSettings().setBuiltInZoomControls(true);
        getSettings().setAllowFileAccess(true);
        getSettings().setDefaultTextEncodingName("UTF-8");
        // DOM storage and the database setting let the page keep local data between loads.
        getSettings().setDomStorageEnabled(true);
        getSettings().setDatabaseEnabled(true);
    }

    private void createLayout(Context context) {
        // a separate browser activity provides its own layout
        if (!_isSeparateActivity) {
            Log.d(TAG, "createLayout");
            _layout = new LinearLayout(context);
            _layout.setOrientation(LinearLayout.VERTICAL);
            _layout.setBackgroundColor(Color.TRANSPARENT);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            Log.d(TAG, "addView to layout");
            _layout.addView(this, layoutParams);
            // Replaces the transparent background set in the constructor with the splash drawable,
            // which shows until the page draws over it.
            setBackground( context.getResources().getDrawable(R.drawable.background_splash) );
        }
    }

    private void destroyWebView() {
        if (_ViewState == eViewState.ViewDestroyed || _ViewState == eViewState.ViewErrVersion) {
            setViewState(_ViewState);
        }
        Log.w(TAG, "ViewChange ViewDestroyed not implemented");
    }

    /**
     * Transition table. From ViewDettached the layout is installed with setContentView, visible or
     * invisible. From ViewHidden or ViewVisible only the layout's visibility is toggled.
     * ViewDestroyed and ViewErrVersion ignore the request. For example, ViewDettached plus true
     * gives VISIBLE, setContentView and then ViewVisible.
     */
    private void makeWebViewVisible(final boolean makeVisible) {
        _mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    switch(_ViewState) {
                        case ViewDestroyed:
                        case ViewErrVersion:
                            setViewState(_ViewState);
                            return;
                        case ViewDettached:
                            if (makeVisible)
                            {
                                _layout.setVisibility(View.VISIBLE);
                                // setContentView is called only when coming from ViewDettached. In
                                // the hidden and visible states the layout is already the content
                                // view.
                                _mainActivity.setContentView(_layout);
                                setViewState(eViewState.ViewVisible);
                            } else {
                                _layout.setVisibility(View.INVISIBLE);
                                _mainActivity.setContentView(_layout);
                                setViewState(eViewState.ViewHidden);
                            }
                            return;
                        case ViewHidden:
                            if (makeVisible)
                            {
                                _layout.setVisibility(View.VISIBLE);
                                setViewState(eViewState.ViewVisible);
                            } else {
                                setViewState(eViewState.ViewHidden);
                            }
                            return;
                        case ViewVisible:
                            if (makeVisible)
                            {
                                setViewState(eViewState.ViewVisible);
                            } else {
                                _layout.setVisibility(View.INVISIBLE);
                                setViewState(eViewState.ViewHidden);
                            }
                            return;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "makeWebViewVisible = " + e.toString());
                }
            }
        });

    }

    /**
     * Records ViewDettached only when coming from ViewHidden or ViewVisible. The next visible or
     * hidden request then goes through the setContentView branch of makeWebViewVisible again.
     */
    private void removeWebView() {
        _mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    switch(_ViewState) {
                        case ViewErrVersion:
                        case ViewDestroyed:
                        case ViewDettached:
                            setViewState(_ViewState);
                            return;
                    }
                    setViewState(eViewState.ViewDettached);
                } catch (Exception e) {
                    Log.e(TAG, "Error removeWebView = " + e.toString());
                }
            }
        });
    }

    private static ViewGroup getViewGroup() {
        ViewGroup v = null;
        View p = (View) _mainActivity.getCurrentFocus().getParent();

        if (p instanceof ViewGroup) {
            v = (ViewGroup) p;
            Log.i(TAG, "Found ViewGroup: " + v.toString());
        }
        else
            Log.e(TAG, "Err focused view is of type: " + p.toString());

        return v;
    }

    private static void setViewState(eViewState state) {
        _ViewState = state;
    }

    private static void setHttpState(eHttpState state) {
        _HttpState = state;
    }

    /**
     * Handles navigation, load errors, the page-finished notice and cache interception.
     * cacheReaderDb is null until initCacheDb runs, and until then every request passes through
     * untouched.
     */
    private class Browser_WebViewClient extends WebViewClient {
        private static final String TAG = "WebViewClient";
        CacheReaderDbHelper cacheReaderDb;
        boolean cacheDisabled = false;

        Browser_WebViewClient(Context context) {
        }

        /**
         * Closes any previous helper before replacing it, so repeated calls leave a single open
         * database. The bundled database is copied first when needed.
         */
        public void initCacheDb(Context context) {
            if (cacheReaderDb != null) {
                cacheReaderDb.close();
            }
            CacheReaderDbHelper.copyDBIfNeeded(context);
            cacheReaderDb = new CacheReaderDbHelper(context);
        }


        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl){
            Log.e(TAG, "Error loading web view: " +
                    "code=" + errorCode +
                    " description=" + description +
                    " failingUrl=" + failingUrl);
            // Every load error is recorded as HttpErrTimeOut, whatever errorCode says.
            setHttpState(eHttpState.HttpErrTimeOut);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d(TAG, "shouldOverrideUrlLoading url: " + url);
            // Compares only the hosts with FullscreenActivity.webViewURL. TextUtils.equals treats
            // two null hosts as equal, so two URLs without a host count as the same site.
            if (!TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(FullscreenActivity.webViewURL).getHost())) {
                // another site: the browser shows it, away from the native bridge
                try {
                    FullscreenActivity.getApp(url);
                } catch (Exception e) { Log.e(TAG, "shouldOverrideUrlLoading: " + e.toString()); }
                // Returning true stops the WebView from navigating to the other site.
                return true;
            }
                // Same-host URLs are loaded in this WebView, so the page keeps the native bridge.
                view.loadUrl( url );
                return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon){
            Log.i(TAG, "onPageStarted");
        }

        @Override
        public void onPageFinished(WebView view, String url){
            Log.i(TAG, "onPageFinished");
            // Runs after each finished page load, not only the first one.
            FullscreenActivity.WebView_FinishedLoading();
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        boolean shouldCacheUrl(String url) {
            boolean cache = false;
            if (cacheDisabled || url.contains("?") || url.contains("socket.io") || url.contains(".jpg")
            || url.contains(".mp3") || url.startsWith("file:///"))  {
                return cache;
            }
            int dotIndex = url.lastIndexOf('.');
            // A URL that ends in a dot has no extension and is not cached.
            if (dotIndex != -1 && url.length() > dotIndex + 1)
            {
                String ext = url.substring(dotIndex + 1);

                if (cacheHosts != null && cacheHosts.length > 0) {
                    //cache files for hosts in the list
                    boolean isValidHost = false;
                    for (String cacheHost : cacheHosts) {
                        if (url.contains(cacheHost)) {
                            isValidHost = true;
                            break;
                        }
                    }
                    if (isValidHost) {
                        // A matching cache host returns here, so the webViewURL check below is
                        // skipped for it.
                        cache = cachedFilesExtensions == null || !cachedFilesExtensions.contains(ext) ? false : true;
                        return cache;
                    }
                }
                // The length check matters because contains("") is true for every URL, so an empty
                // webViewURL would otherwise accept all of them.
                if (FullscreenActivity.webViewURL.length() > 0
                        && url.contains(FullscreenActivity.webViewURL)) {
                    cache = cachedFilesExtensions == null || !cachedFilesExtensions.contains(ext) ? false : true;
                }
            }
            return cache;
        }

        /**
         * WebView calls this on a background thread. A cache hit returns the stored bytes without
         * going to the network. On a miss the resource is fetched and stored, and null is returned
         * so the WebView loads it itself. Later requests are then served from the stored copy.
         */
        @Override
        public WebResourceResponse shouldInterceptRequest (final WebView view, String url) {
            WebResourceResponse response = null;

            if (cacheReaderDb == null) {
                Log.w(TAG, "Cache db reader is not initialized yet");
                response = super.shouldInterceptRequest(view, url);
            }
            else if (!shouldCacheUrl(url))
            {
                response = super.shouldInterceptRequest(view, url);
            } else {
                try {
                    CacheEntry entry = cacheReaderDb.getCacheEntry(url);
                    if (entry == null) {
                        URL theUrl = new URL(url);
                        HttpURLConnection httpCon = (HttpURLConnection) theUrl.openConnection();
                        httpCon.getInputStream();

                        String contentType = httpCon.getContentType();
                        String mimeType = "application/octet-stream";
                        String encoding = "";
                        if (contentType != null) {
                            // For example, "text/javascript; charset=utf-8" gives mimeType
                            // "text/javascript" and encoding "utf-8". Without a semicolon the
                            // whole header is the mime type. A null header keeps
                            // application/octet-stream.
                            int i = contentType.indexOf(';');
                            if (i != -1) {
                                mimeType = contentType.substring(0, i).trim();
                                encoding = contentType.substring(i + 1).trim();
                                i = encoding.indexOf('=');
                                if (i != -1)
                                    encoding = encoding.substring(i + 1).trim();
                            } else {
                                mimeType = contentType;
                            }
                        }

                        // The body stream goes to the cache helper together with the parsed type
                        // and encoding.
                        cacheReaderDb.insertCacheEntry(url, mimeType, encoding, httpCon.getInputStream());
                    } else {
                        response = new WebResourceResponse(entry.mimeType, entry.encoding,
                                new ByteArrayInputStream(entry.data));
                    }
                } catch (Exception ex){
                    Log.e(TAG, ex.toString());
                    ex.printStackTrace();
                    // Any failure while reading or writing the cache falls back to the WebView's
                    // default handling.
                    response = super.shouldInterceptRequest(view, url);
                }
            }

            return response;
        }
    }

    /**
     * Logs page alerts and routes console messages to logcat at the matching level.
     */
    private class Browser_WebChromeClient extends WebChromeClient {
        private static final String TAG = "ChromeClient";

        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            Log.d(TAG, message);
            // let the WebView show its default alert dialog
            return false;
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            // For example, a script error gives "x is undefined line:12 src:" followed by the
            // source id.
            String message = consoleMessage.message() + " line:" + consoleMessage.lineNumber() + " src:" + consoleMessage.sourceId();
            switch (consoleMessage.messageLevel()) {
                case ERROR:
                    Log.e(TAG, message);
                    break;
                case WARNING:
                    Log.w(TAG, message);
                    break;
                case DEBUG:
                case TIP:
                case LOG:
                    Log.d(TAG, message);
                    break;
                default:
                    break;
            }
            // Returning true marks the message as handled, so the WebView does not log it again
            // itself.
            return true;
        }
    }

    /**
     * Splits on '|' and ORs the known tokens, ignoring case and spaces. For example, "bottom |
     * center_horizontal" gives BOTTOM|CENTER_HORIZONTAL. Because r is reset to 0 first, a string
     * with only unknown tokens gives 0, not defValue. defValue is used only when an exception
     * occurs.
     */
    private int parseGravity(String value, int defValue) {
        int r = defValue;
        try {
            r = 0;
            // The bar is escaped because split takes a regex, where '|' means alternation.
            String[] v = value.split("\\|");
            for (String s : v) {
                switch (s.trim().toLowerCase()) {
                    case "center":
                        r |= Gravity.CENTER;
                        break;
                    case "center_horizontal":
                        r |= Gravity.CENTER_HORIZONTAL;
                        break;
                    case "center_vertical":
                        r |= Gravity.CENTER_VERTICAL;
                        break;
                    case "top":
                        r |= Gravity.TOP;
                        break;
                    case "bottom":
                        r |= Gravity.BOTTOM;
                        break;
                    case "left":
                        r |= Gravity.LEFT;
                        break;
                    case "right":
                        r |= Gravity.RIGHT;
                        break;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Can't parse gravity value", e);
            r = defValue;
        }

        return r;
    }

    /**
     * The default gravity is bottom-centered. Margins are read as doubles and truncated, so 12.9
     * becomes 12, and a missing margin is 0. This runs on the bridge thread from callNative.
     */
    private void showBusy(Context context, JSONObject jObj) {
        int gravity = Gravity.BOTTOM | Gravity.CENTER ;

        // optString with a null fallback lets an absent "gravity" key keep the default.
        String gravityString = jObj.optString("gravity", null);
        if (gravityString != null) {
            gravity = parseGravity(gravityString, gravity);
        }

        int leftMargin = (int) jObj.optDouble("leftMargin", 0);
        int topMargin = (int) jObj.optDouble("topMargin", 0);
        int rightMargin = (int) jObj.optDouble("rightMargin", 0);
        int bottomMargin = (int) jObj.optDouble("bottomMargin", 0);

        BusyDialog.show(context, leftMargin, topMargin, rightMargin, bottomMargin, gravity);
    }

    private void hideBusy() {
        BusyDialog.hide();
    }

    /**
     * The back key is consumed and forwarded to the page as backKeyPressed, so the page decides
     * what back means. Other keys return false, so the event goes on to the next handler.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_BACK: {
                sendJS(jsCmd.eBackKeyPressed);
            } break;
            default:
                Log.d(TAG, "keypressed: " + keyCode);
                handled = false;
                break;
        }
        return handled;
    }

    /**
     * Runs at once when the instance exists. Otherwise the request is deferred until Initialize's
     * runnable, which calls this again after creating the instance.
     */
    public static void initCacheDb(Context context) {
        if (_Inst != null) {
            Log.d(TAG, "Initializing cache db...");
            _Inst.webViewClient.initCacheDb(context);
            initCacheOnInit = false;
        } else {
            Log.d(TAG, "Schedule cache db initialization...");
            initCacheOnInit = true;
        }
    }

    public static void clearCache() {
        if (_Inst != null) {
            Log.d(TAG, "Clearing web cache...");
            // Passing true clears the WebView's HTTP cache including disk files. It does not touch
            // the client's cache database.
            _Inst.clearCache(true);
            clearCacheOnInit = false;
        } else {
            Log.d(TAG, "Schedule clearing web cache...");
            clearCacheOnInit = true;
        }

    }
}
