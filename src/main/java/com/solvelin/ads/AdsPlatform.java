/*
 * Contract each ad network backend fulfils: activity lifecycle hooks, factories for interstitial
 * and rewarded Ad objects, the key under which ad codes are looked up, and shared error codes.
 */
package com.solvelin.ads;

import android.app.Activity;
import android.content.Context;

public interface AdsPlatform {
    boolean DEBUG = false;

    /** error codes */
    int ERROR_CODE_INTERNAL_ERROR = 0;
    int ERROR_CODE_INVALID_REQUEST = 1;
    int ERROR_CODE_NETWORK_ERROR = 2;
    int ERROR_CODE_NO_FILL = 3;

    void initialize(Activity activity);

    void onStart(Activity activity);

    void onStop(Activity activity);

    Ad getNewInterstitialAd(Context context, String adCode);

    Ad getNewRewardedAd(Context context, String adCode);

    String getAdCodePlatformKey(boolean rewarded);

    boolean hasAdType(AdType adType);

    boolean onlyShowWhenForced();
}
