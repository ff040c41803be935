// Stand-in for in-app billing (the store), which is not rebuilt here: nothing is ever paid and the store sells nothing.
package com.drametor.luckystreak;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class IAP {

    private static final String TAG = "IAP";

    public static void purchase(String jsonStr) {
        try {
            JSONObject jObj = new JSONObject(jsonStr);
            jObj.put("paid", false);
            InAppBrowser.sendJS(InAppBrowser.jsCmd.eStoreResponse, jObj);
        } catch (Exception e) { Log.e(TAG, "purchase: " + e.toString()); }
    }

    public static void queryStore(JSONObject jObj) {
        try {
            jObj.put("products", new JSONArray());
            InAppBrowser.sendJS(InAppBrowser.jsCmd.eStoreResponse, jObj);
        } catch (Exception e) { Log.e(TAG, "queryStore: " + e.toString()); }
    }
}
