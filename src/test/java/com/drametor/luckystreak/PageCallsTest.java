/*
 * Sends each page action through the jsBridgeToNative interface, as the page's script would, and
 * checks the native effect. That effect is an intent started, the activity finished or moved back,
 * the process killed, a dialog shown, or a JSON answer loaded into the web view as a
 * native_callback script. Every test starts the app anew, so the last loaded url is either the
 * page url or the newest answer. The answers pin this build's behaviour: no sign-in, no store
 * products, no ads and no feedback prompt.
 */
package com.drametor.luckystreak;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

public class PageCallsTest extends AppTest {

    @Before
    public void startApp() {
        start(null);
    }

    /**
     * Takes the next started intent, so each call uses up one intent and the next check sees the
     * following one.
     */
    private void assertOpened(String url) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }

    @Test
    public void linksAndStorePagesOpenInABrowser() {
        // launchPage and getApp both open the given url with ACTION_VIEW; rateApp and updateApp
        // both open this package's store page.
        callNative("{'action':'launchPage','url':'http://localhost:8080/help'}");
        assertOpened("http://localhost:8080/help");
        callNative("{'action':'getApp','url':'http://localhost:8080/app'}");
        assertOpened("http://localhost:8080/app");
        callNative("{'action':'rateApp'}");
        assertOpened("market://details?id=com.drametor.luckystreak");
        callNative("{'action':'updateApp'}");
        assertOpened("market://details?id=com.drametor.luckystreak");
    }

    @Test
    public void backgroundAndCloseApp() {
        // forceGC is sent first, so an exception in it would fail this test; it leaves no effect
        // to check.
        callNative("{'action':'forceGC'}");
        callNative("{'action':'backgroundApp'}");
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        callNative("{'action':'closeApp'}");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void clearWebCacheClearsAndRelaunches() {
        // clearWebCache goes through shutdownAndRestartApp. The alarm's pending intent names
        // FullscreenActivity, the activity finishes, and Robolectric records the kill of this
        // process instead of carrying it out.
        callNative("{'action':'clearWebCache'}");
        assertTrue(shadowOf(webView).wasClearCacheCalled());
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        Intent relaunch = shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(FullscreenActivity.class.getName(), relaunch.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void showBusyPlacesOneSpinnerAndHideBusyHidesIt() {
        String busy = "{'action':'showBusy','gravity':'top|right','leftMargin':1,'topMargin':2,'rightMargin':3,'bottomMargin':4}";
        // Sent twice: the second call finds the first dialog still showing and returns, so only
        // one dialog is ever shown.
        callNative(busy);
        callNative(busy);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The 'top|right' string ends up as Gravity.TOP | Gravity.RIGHT on the dialog window.
        assertEquals(Gravity.TOP | Gravity.RIGHT, dialog.getWindow().getAttributes().gravity);
        // The spinner is the only child of the dialog's content frame, and its padding carries the
        // margins in left, top, right, bottom order.
        View spinner = ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        assertArrayEquals(new int[] { 1, 2, 3, 4 }, new int[] { spinner.getPaddingLeft(), spinner.getPaddingTop(),
                spinner.getPaddingRight(), spinner.getPaddingBottom() });
        callNative("{'action':'hideBusy'}");
        assertFalse(dialog.isShowing());
    }

    @Test
    public void serverSelectLoadsThePageFromTheNewServers() {
        callNative("{'action':'serverSelect','web':'http://localhost:9000/','gs':'http://localhost:9001/'}");
        assertEquals("http://localhost:9000/", FullscreenActivity.webViewURL);
        assertEquals("http://localhost:9001/", FullscreenActivity.gameServer);
        // The gs value is percent-encoded inside the page url, as makeInitRequest builds it.
        assertEquals("http://localhost:9000/?gs=http%3A%2F%2Flocalhost%3A9001%2F", lastUrl());
    }

    @Test
    public void loginAnswersCarryNoTokenWhenNotSignedIn() throws Exception {
        // fbLogin asks to sign in. Because FacebookMgr.login returns no token, the answer keeps
        // useFacebook true but has no fbToken.
        callNative("{'action':'fbLogin'}");
        assertEquals("login", lastAnswer().getString("action"));
        assertTrue(lastAnswer().getBoolean("useFacebook"));
        assertFalse(lastAnswer().has("fbToken"));
        // fbLogout answers with useFacebook false, and loginMethod passes the page's own choice
        // through.
        callNative("{'action':'fbLogout'}");
        assertFalse(lastAnswer().getBoolean("useFacebook"));
        callNative("{'action':'loginMethod','useFacebook':true}");
        assertTrue(lastAnswer().getBoolean("useFacebook"));
    }

    @Test
    public void biEventsCarryThePlayersId() {
        // The id stored by gameServerLoggedIn must appear in the log line of a later event; only
        // the last line under the BI tag is checked.
        callNative("{'action':'gameServerLoggedIn','userId':'player42'}");
        callNative("{'action':'logEvent','name':'spin'}");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("BI");
        String logged = logs.get(logs.size() - 1).msg;
        assertTrue(logged, logged.contains("player42") && logged.contains("spin"));
    }

    @Test
    public void facebookCallsAnswerAsNotSignedIn() throws Exception {
        for (String action : new String[] { "fbGetAppRequests", "fbSendAppRequest", "fbDeleteAppRequest",
                "fbGetNextPageInvitableFriends", "fbSendInvite", "fbSendFeed", "fbSendScore", "fbOgPost",
                "fbRequestPublishPermissions" }) {
            // Each social action is answered under its own action name with loggedIn false.
            // permissions is included for the action that takes it and is otherwise extra.
            callNative("{'action':'" + action + "','permissions':'publish'}");
            assertEquals(action, lastAnswer().getString("action"));
            assertFalse(lastAnswer().getBoolean("loggedIn"));
        }
    }

    @Test
    public void storeAnswersNeverPaid() throws Exception {
        // purchase echoes the request, sku included, with paid false; queryStore answers with an
        // empty products array.
        callNative("{'action':'purchase','sku':'coins'}");
        assertEquals("coins", lastAnswer().getString("sku"));
        assertFalse(lastAnswer().getBoolean("paid"));
        callNative("{'action':'queryStore'}");
        assertEquals(0, lastAnswer().getJSONArray("products").length());
    }

    @Test
    public void adsAreNeverAvailableNorRewarded() throws Exception {
        callNative("{'action':'isAdAvailable'}");
        assertFalse(lastAnswer().getBoolean("available"));
        // An interstitial request with maxCount sends no answer, so the last url stays the same.
        String before = lastUrl();
        callNative("{'action':'showAd','type':'inter','maxCount':'3'}");
        assertEquals("the interstitial answers nothing", before, lastUrl());
        // Without maxCount, an inter request takes the free-coin path and answers rewarded false;
        // a video request does the same and keeps its type.
        callNative("{'action':'showAd','type':'inter'}");
        assertFalse("no maxCount: the free-coin ad", lastAnswer().getBoolean("rewarded"));
        callNative("{'action':'showAd','type':'video'}");
        assertEquals("video", lastAnswer().getString("type"));
        assertFalse(lastAnswer().getBoolean("rewarded"));
    }

    @Test
    public void apptentiveAnswersWithQuotesEscaped() {
        // The apostrophe comes back as &apos inside the JSON, so it cannot close the single-quoted
        // argument of native_callback; the whole script url is compared exactly.
        callNative("{'action':'apptentive','event':\"it's\"}");
        assertEquals("javascript:native_callback('{\"action\":\"apptentive\",\"event\":\"it&aposs\",\"shown\":false}')",
                lastUrl());
    }

    @Test
    public void unknownActionsAndBadJsonChangeNothing() {
        // An unknown action, a message without an action and text that is not JSON are each
        // dropped: no answer, no intent and no finish.
        String before = lastUrl();
        callNative("{'action':'noSuchAction'}");
        callNative("{'url':'no action'}");
        callNative("not json");
        assertEquals(before, lastUrl());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }
}
