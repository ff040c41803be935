// Stand-in for the Apptentive feedback SDK, which is not rebuilt here: it shows nothing and tells the page so.
package com.drametor.luckystreak;

import android.util.Log;

import org.json.JSONObject;

public class ApptentiveMgr {

    public static void parseAction(JSONObject jObj) {
        try {
            jObj.put("shown", false);
            InAppBrowser.sendJS(InAppBrowser.jsCmd.eApptentive, jObj);
        } catch (Exception e) { Log.e("ApptentiveMgr", e.toString()); }
    }
}
