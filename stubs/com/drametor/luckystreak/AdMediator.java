// Stand-in for the ad networks (AdMob interstitials, rewarded ads), which are not rebuilt here: there is never an ad.
package com.drametor.luckystreak;

import android.util.Log;

public class AdMediator {

    private static final String TAG = "AdMediator";

    public static void AdMob_ShowInterstitial(int maxCount) {
        Log.i(TAG, "AdMob_ShowInterstitial(" + maxCount + "): no ad network, nothing shown");
    }

    public static boolean isRewardedAdAvailable() {
        return false;
    }

    // no ad shown, so no reward
    public static boolean showRewardedAd() {
        Log.i(TAG, "showRewardedAd: no ad network, nothing shown");
        return false;
    }
}
