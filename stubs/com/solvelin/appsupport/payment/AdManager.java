// Stand-in for the ad manager of the old activity base (banner and interstitial through the billing
// and ads services, which are not served here): it shows no ads.
package com.solvelin.appsupport.payment;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdManager {
    public static class AdInterstitial {
        public boolean shown;
    }

    public final AdInterstitial adInterstitial = new AdInterstitial();

    public AdManager(Activity activity, boolean interstitialShown, LinearLayout adHolder, Runnable onAdShown) {
        adInterstitial.shown = interstitialShown;
    }

    public void updateAd() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroyView() {
    }

    public void reset() {
    }
}
