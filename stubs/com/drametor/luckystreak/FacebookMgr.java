// Stand-in for the Facebook SDK (sign-in and social calls), which is not rebuilt here: nobody is ever signed in,
// and each call answers the page with its own request and "loggedIn": false.
package com.drametor.luckystreak;

import android.util.Log;

import org.json.JSONObject;

public class FacebookMgr {

    private static final String TAG = "FacebookMgr";

    // the sign-in is refused: no token
    public static String login() {
        Log.i(TAG, "login: no Facebook sign-in here");
        return null;
    }

    public static void logout() {
        Log.i(TAG, "logout");
    }

    public static void getAppRequests(JSONObject jObj) { answer(jObj); }

    public static void sendAppRequest(JSONObject jObj) { answer(jObj); }

    public static void deleteAppRequest(JSONObject jObj) { answer(jObj); }

    public static void sendInvite(JSONObject jObj) { answer(jObj); }

    public static void sendFeed(JSONObject jObj) { answer(jObj); }

    public static void postMyScore(JSONObject jObj) { answer(jObj); }

    public static void sendOgPost(JSONObject jObj) { answer(jObj); }

    public static void getNextPageInvitableFriends() {
        try {
            answer(new JSONObject().put("action", "fbGetNextPageInvitableFriends"));
        } catch (Exception e) { Log.e(TAG, e.toString()); }
    }

    public static void requestPublishPermissions(String permissions) {
        try {
            answer(new JSONObject().put("action", "fbRequestPublishPermissions").put("permissions", permissions));
        } catch (Exception e) { Log.e(TAG, e.toString()); }
    }

    private static void answer(JSONObject jObj) {
        try {
            jObj.put("loggedIn", false);
            InAppBrowser.sendJS(InAppBrowser.jsCmd.eFacebookResponse, jObj);
        } catch (Exception e) { Log.e(TAG, e.toString()); }
    }
}
