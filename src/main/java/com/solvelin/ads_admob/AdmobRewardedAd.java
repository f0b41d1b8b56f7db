/*
 * Wraps one AdMob rewarded unit with the same load-and-show flow as the interstitial wrapper, plus
 * a reward callback. loadAd sets the test-device request configuration, and the load callback
 * stores the RewardedAd and attaches a full-screen callback before notifying the listener. show
 * passes an earned-reward listener, so the app hears onRewarded separately from onAdOpened and
 * onAdClosed. adListener has to be set before loadAd, because every callback uses it unchecked.
 */
package com.solvelin.ads_admob;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import com.solvelin.ads.Ad;
import com.solvelin.ads.AdListener;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.zalvotec.debug.D;

public class AdmobRewardedAd implements Ad {
    String adCode;    // googleAdsCode for rw ads
    AdListener adListener;
    /**
     * Held from a successful load until the ad is shown or a load fails; isLoaded is only a null
     * test on it.
     */
    private RewardedAd ad;

    AdmobRewardedAd(Context context, @NonNull String adCode) {
        this.adCode = adCode;
    }

    @Override
    public void setAdListener(@NonNull AdListener adListener) {
        this.adListener = adListener;
    }

    @SuppressLint("MissingPermission")
    @Override
    public void loadAd(@NonNull Context context) {
        // admob
        RequestConfiguration.Builder rcBuilder = new RequestConfiguration.Builder();
        AdmobAdsPlatform.updateAdTestDevice(context, rcBuilder);
        // Applied globally to the SDK ahead of the load, so the test-device list built for this
        // call covers the request.
        MobileAds.setRequestConfiguration(rcBuilder.build());

        RewardedAd.load(context, adCode, new AdRequest.Builder().build(),
                new RewardedAdLoadCallback() {
                    @Override
                    public void onAdLoaded(RewardedAd rewardAd) {
                        ad = rewardAd;
                        // Attached before onAdLoaded is sent, so a show triggered from the
                        // listener is already tracked.
                        ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                // Show failures reuse onAdFailedToLoad and carry the code mapped
                                // to AdsPlatform values.
                                adListener.onAdFailedToLoad(AdmobAdsPlatform.getAdsPlatformErrorCode(adError.getCode()));
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                // Dropping the reference as soon as the ad appears turns isLoaded
                                // false, so showing another ad needs a fresh loadAd.
                                AdmobRewardedAd.this.ad = null;
                                adListener.onAdOpened();
                            }

                            @Override
                            public void onAdDismissedFullScreenContent() {
                                adListener.onAdClosed();
                            }

                            @Override
                            public void onAdClicked() {
                                adListener.onAdLeftApplication();
                            }

                            @Override
                            public void onAdImpression() {

                            }
                        });
                        adListener.onAdLoaded();
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        D.w("loadAdError=" + loadAdError);
                        // Clearing here keeps isLoaded false even if an earlier ad was still held.
                        ad = null;
                        adListener.onAdFailedToLoad(AdmobAdsPlatform.getAdsPlatformErrorCode(loadAdError.getCode()));
                    }
                }
        );
    }

    @Override
    public boolean isLoaded() {
        return ad != null;
    }

    @Override
    public void show(@NonNull Activity activity) {
        // The reward arrives through this listener, separately from the dismissal that reaches the
        // app as onAdClosed.
        ad.show(activity, new OnUserEarnedRewardListener() {
            @Override
            public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                adListener.onRewarded();
            }
        });
    }

    @Override
    public String getAnalyticsAdInfo() {
        if (ad == null) return "AI.ad=null";
        String adUnit = ad.getAdUnitId();
        // Unit ids over 32 characters shrink to the characters at indexes 28 and 29, so a
        // 40-character id yields "AR" plus two characters.
        if (adUnit != null && adUnit.length() > 32)
            adUnit = adUnit.substring(28, 30);
        return "AR" + adUnit;
    }

    @Override
    public String getAdUnitId() {
        // Reads the id from the held ad, so it expects a loaded ad that has not yet been shown.
        return ad.getAdUnitId();
    }

}
