/*
 * Wraps one AdMob interstitial unit. loadAd applies the test-device configuration and requests an
 * ad, and the load callback keeps the result and attaches a full-screen callback that forwards
 * show events to the AdListener. isLoaded reports whether an unshown ad is held, and show displays
 * it. The listener must be set before loadAd, because the callbacks call it without a null check.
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
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.zalvotec.debug.D;

public class AdmobInterstitialAd implements Ad {
    String adCode;
    private AdListener adListener;
    /**
     * Non-null only between a successful load and the moment the ad is shown; isLoaded is just a
     * test of this field.
     */
    private InterstitialAd ad;

    AdmobInterstitialAd(Context context, @NonNull String adCode) {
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
        // The configuration is set globally on the SDK before the load, so the test-device ids
        // apply to this request.
        MobileAds.setRequestConfiguration(rcBuilder.build());

        InterstitialAd.load(context, adCode, new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                ad = interstitialAd;
                // The callback is attached before the listener hears onAdLoaded, so a show started
                // from inside that listener already has its events routed.
                ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        // A show failure is reported through the same onAdFailedToLoad callback as
                        // a load failure, with the code mapped.
                        adListener.onAdFailedToLoad(AdmobAdsPlatform.getAdsPlatformErrorCode(adError.getCode()));
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        // Clearing the reference makes isLoaded false once the ad appears, so each
                        // loaded ad is shown once and the next one needs a new loadAd.
                        AdmobInterstitialAd.this.ad = null;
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
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                D.w(loadAdError.getMessage());
                ad = null;
                adListener.onAdFailedToLoad(AdmobAdsPlatform.getAdsPlatformErrorCode(loadAdError.getCode()));
            }
        });
    }

    @Override
    public boolean isLoaded() {
        return ad != null;
    }

    @Override
    public void show(@NonNull Activity activity) {
        ad.show(activity);
    }

    @Override
    public String getAnalyticsAdInfo() {
        if (ad == null) return "AI.ad=null";
        String adUnit = ad.getAdUnitId();
        // Ids longer than 32 characters are cut to the two characters at indexes 28 and 29. A
        // 38-character id therefore gives "AI" plus two characters, while shorter ids are used
        // whole.
        if (adUnit != null && adUnit.length() > 32)
            adUnit = adUnit.substring(28, 30);
        return "AI" + adUnit;
    }

    @Override
    public String getAdUnitId() {
        return ad.getAdUnitId();
    }
}
