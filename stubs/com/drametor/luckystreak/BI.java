// Stand-in for the BI analytics service, which is not rebuilt here: each event goes to the log with the player's id.
package com.drametor.luckystreak;

import android.util.Log;

import org.json.JSONObject;

public class BI {

    public static void logEvent(JSONObject jObj) {
        Log.i("BI", "userId=" + FullscreenActivity.userId + " event=" + jObj.toString());
    }
}
