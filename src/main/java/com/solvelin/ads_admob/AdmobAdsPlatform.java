/*
 * Backs the ad abstraction with Google Mobile Ads. initialize starts the SDK and mutes ad audio,
 * and the two factories hand out interstitial and rewarded wrappers, each bound to one ad unit
 * code. The static helpers serve those wrappers: every wrapper's loadAd calls updateAdTestDevice
 * on a fresh request configuration, and its callbacks pass SDK error codes through
 * getAdsPlatformErrorCode before they reach the app's listener.
 */
package com.solvelin.ads_admob;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import com.solvelin.ads.Ad;
import com.solvelin.ads.AdType;
import com.solvelin.ads.AdsPlatform;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.zalvotec.debug.D;

import java.util.ArrayList;

public class AdmobAdsPlatform implements AdsPlatform {
    private static final boolean SHOW_PRODUCTION_ADS_IN_TEST_DEVICES_IN_RELEASE_BUILD = false;

    @Override
    public boolean onlyShowWhenForced() {
        return false;
    }

    @SuppressLint("MissingPermission")
    @Override
    public void initialize(Activity activity) {
        // The completion callback is empty, so nothing here waits for the SDK to finish starting
        // before ads are requested.
        MobileAds.initialize(activity, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        MobileAds.setAppMuted(true);
    }

    @Override
    public Ad getNewInterstitialAd(Context context, String adCode) {
        return new AdmobInterstitialAd(context, adCode);
    }

    @Override
    public Ad getNewRewardedAd(Context context, String adCode) {
        return new AdmobRewardedAd(context, adCode);
    }


    @Override
    public String getAdCodePlatformKey(boolean rewarded) {
        // Because useGoogleTestIds returns false, the result is "adRwCode" for rewarded and
        // "ad_fs_code" otherwise; the test branch would give names such as "admobTestRwCode".
        if (useGoogleTestIds()) return "admobTest" + (rewarded ? "Rw" : "Fs") + "Code";
        return rewarded ? "adRwCode" : "ad_fs_code";
    }

    private boolean useGoogleTestIds() {
        return false;
    }

    @Override
    public boolean hasAdType(AdType adType) {
        return true;
    }

    @Override
    public void onStart(Activity activity) {
    }

    @Override
    public void onStop(Activity activity) {
    }

    /**
     * Debug builds get one fixed id first, and then every entry of the test_devices string array
     * resource is appended in array order.
     */
    public static void updateAdTestDevice(@NonNull Context context, @NonNull RequestConfiguration.Builder rcBuilder) {
        if (D.isDebugBuild())
            addTestDevice(rcBuilder, "B3EEABB8EE11C2BE770B684D95219ECB");

        D.isDebugBuild();

        String[] testDevices = context.getResources().getStringArray(R.array.test_devices);
        if (testDevices != null)
            for (String testDevice :  testDevices) {
                addTestDevice(rcBuilder, testDevice);
            }
    }

    public static void addTestDevice(@NonNull RequestConfiguration.Builder rcBuilder, String deviceId) {
        // The current ids are read by building a configuration and are copied into a mutable list
        // before the append. There is no duplicate check, so an id added twice is listed twice.
        ArrayList<String> deviceIds = new ArrayList<>(rcBuilder.build().getTestDeviceIds());
        deviceIds.add(deviceId);
        rcBuilder.setTestDeviceIds(deviceIds);
    }

    /**
     * Translates an AdMob error code into the matching AdsPlatform constant, for example
     * AdRequest.ERROR_CODE_NO_FILL into ERROR_CODE_NO_FILL. A code matching none of the four is
     * returned unchanged.
     */
    public static int getAdsPlatformErrorCode(int admobErrorCode) {
        if (admobErrorCode == AdRequest.ERROR_CODE_NO_FILL) return ERROR_CODE_NO_FILL;
        if (admobErrorCode == AdRequest.ERROR_CODE_NETWORK_ERROR) return ERROR_CODE_NETWORK_ERROR;
        if (admobErrorCode == AdRequest.ERROR_CODE_INVALID_REQUEST) return ERROR_CODE_INVALID_REQUEST;
        if (admobErrorCode == AdRequest.ERROR_CODE_INTERNAL_ERROR) return ERROR_CODE_INTERNAL_ERROR;
        return admobErrorCode;
    }
}
