// Stand-in for the Google Play billing service behind the "no ads" purchase, which is not served here:
// it answers "not paid" (no price, the purchase flow charges nothing and ends unpaid). Only a test's own
// call to setPurchasedNoAdsForTest can make it answer "paid".
package com.solvelin.appsupport.payment;

import android.app.Activity;
import android.content.Intent;

public class InAppBillingHelper {
    private static boolean purchasedNoAds;

    /** For tests only. */
    public static void setPurchasedNoAdsForTest(boolean purchased) {
        purchasedNoAds = purchased;
    }

    public static void setBase64EncodedPublicKey(String key) {
    }

    public static void startSetup(Activity activity) {
    }

    public static void dispose() {
    }

    /** @return false: no billing request was started, so no result is billing's */
    public static boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public static boolean knownPurchasedNoAds() {
        return purchasedNoAds;
    }

    /** The state is always known, so onStateKnown is not called later. */
    public static Boolean canShowAds(Activity activity, Runnable onStateKnown) {
        return !purchasedNoAds;
    }

    /** @return null: no price is known */
    public static String getNoAdsPrice() {
        return null;
    }

    /** The (empty) inventory is available at once. */
    public static void onceInventoryAvailable(Runnable runnable) {
        runnable.run();
    }

    /** Charges nothing; onFinished runs with the state unchanged. */
    public static void launchNoAdsPurchaseFlow(Activity activity, Runnable onFinished) {
        if (onFinished != null)
            onFinished.run();
    }
}
