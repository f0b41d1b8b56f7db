// Stand-in for the Google Mobile Ads SDK (AdMob), which is not served here: only the members the tree calls; every load reports no fill.
package com.google.android.gms.ads;

public abstract class AdLoadCallback<AdT> {
    public void onAdLoaded(AdT ad) {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
