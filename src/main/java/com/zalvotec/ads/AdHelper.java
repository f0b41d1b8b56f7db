/*
 * Coordinates fullscreen interstitial and rewarded ads across an ordered list of ad platforms,
 * keeping one reusable FullscreenAd per platform, ad type and screen orientation in a static
 * concurrent map. The show-with-progress path puts up a single static fullscreen loading dialog,
 * tries the first platform, and falls to later platforms on some finish reasons until one succeeds
 * or the list runs out; the wrapping listener dismisses the dialog on the final finish. Per-user
 * counters, a preload-skip count, and last-show and no-ads end times live in the default shared
 * preferences. The reshow interval is derived from the user's ratio of ads that left the app to
 * ads shown. Events are sent through the analytics helper along the way.
 */
package com.zalvotec.ads;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.solvelin.ads.Ad;
import com.solvelin.ads.AdType;
import com.solvelin.ads.AdsPlatform;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

public class AdHelper {

    public static final boolean DEBUG = false;

    static final boolean DEBUG_ALWAYS_INTERVAL_PASSED = false;

    /**
     * Time values under these keys are strings written in DATE_FORMAT and read back with the same
     * format.
     */
    public static final String SETT_INTERSTITIAL_AD_LAST_SHOW_TIME_KEY = "interstitial_ad_last_show_time";
    public static final String SETT_REWARDED_AD_LAST_SHOW_TIME_KEY = "rewarded_ad_last_show_time";
    public static final String SETT_REWARDED_AD_NO_ADS_END_TIME_KEY = "rewarded_ad_no_ads_end_time";
    public static final int REWARD_NO_ADS_DAYS = 7;

    /**
     * Counters stored as ints that default to 0 when absent; the left-app pair is incremented in
     * logAdLeftApp.
     */
    static final String SETT_INTERSTITIAL_ADS_SHOWN_KEY = "interstitial_ads_shown";
    static final String SETT_REWARDED_ADS_SHOWN_KEY = "rewarded_ads_shown";
    private static final String SETT_INTERSTITIAL_ADS_LEFT_APP_KEY = "interstitial_ads_opened";
    private static final String SETT_REWARDED_ADS_LEFT_APP_KEY = "rewarded_ads_opened";
    /**
     * Counts consecutive showInterstitialAdIfPreloaded calls that showed nothing; it is reset to 0
     * whenever one of them shows an ad.
     */
    private static final String SETT_INTERSTITIAL_ADS_PRELOAD_SKIPS_KEY = "interstitial_ads_preload_skips";
    static final String SETT_REWARDED_ADS_REWARDS_KEY = "rewarded_ads_rewards";
    static final String SETT_LAST_AD_CLICKS_KEY = "last_ad_clicks";

    /**
     * At most one loading dialog is tracked; _startProgressDialog refuses to open another while
     * this is non-null, and _dismissProgressDialog clears it.
     */
    private static LoadingDialog progressDialog;
    /**
     * Delay after preload before tryToShow, so the loading dialog stays up for at least about this
     * long.
     */
    private static long MIN_AD_PROGRESS_VISIBLE_MS = 1000;

    /**
     * Includes the zone offset, so a stored time parses back to the same instant on any device
     * time zone.
     */
    static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.ENGLISH);

    /**
     * Reshow intervals are in minutes: 60 for high CTR, 120 at the average CTR, and 240 for low
     * CTR (four times the high value).
     */
    private static final double INTERSTITIAL_AVG_CTR = 0.0205;
    private static final double RESHOW_INTERVAL_MINS_HIGH_CTR = 60;
    private static final double RESHOW_INTERVAL_MINS_AVG_CTR = 120;
    private static final double RESHOW_INTERVAL_MINS_LOW_CTR = RESHOW_INTERVAL_MINS_HIGH_CTR * 4;
    /**
     * Forced-only platforms are considered once this many calls in a row have shown nothing.
     */
    private static final double RESHOW_INTERVAL_PRELOAD_MAX_SKIPS = 2;

    /**
     * Keyed by getInterstitialAdsKey, so each platform class, ad type and orientation gets its own
     * cached ad.
     */
    private static final ConcurrentHashMap<String, FullscreenAd> fullscreenAds = new ConcurrentHashMap<>();

    /**
     * Couples an ad type with a callback that resolves the ad code for a given platform; adCode
     * stays null until updateAdCode runs.
     */
    public static class AdInfo {
        public AdType adType;
        GetAdCodeListener getAdCodeListener;
        String adCode;

        public AdInfo(AdType adType, GetAdCodeListener getAdCodeListener) {
            this.adType = adType;
            this.getAdCodeListener = getAdCodeListener;
        }

        public void updateAdCode(AdsPlatform adsPlatform) {
            adCode = getAdCodeListener.getAdCode(adsPlatform);
        }
    }

    public interface GetAdCodeListener {
        String getAdCode(AdsPlatform adsPlatform);
    }

    /**
     * If the dialog cannot be started, the listener gets finish reason -7 at once and nothing
     * loads. Otherwise platforms are tried in order on the main thread; each attempt preloads,
     * waits MIN_AD_PROGRESS_VISIBLE_MS on a worker thread, then calls tryToShow back on the main
     * thread.
     */
    public static void showInterstitialAdWithProgress(final Activity activity, @NonNull final ArrayList<AdsPlatform> adsPlatforms
            , @NonNull final AdInfo adInfo, boolean cancelable, @NonNull final FullscreenAd.FullscreenAdListener fullscreenAdListener) {
        A.sendAdEvent("siawp", "ty=" + A.c(adInfo.adType, 1), DEBUG, 1.0f);

        final boolean startedProgressDialog = _startProgressDialog(activity, cancelable);
        if (!startedProgressDialog) {
            fullscreenAdListener.onInterstitialAdFinished(-7);
            return;
        }

        _runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // The callback runs for the first platform and again for every fallback platform
                // that tryForEachPlatform picks, always with the same wrapping listener.
                tryForEachPlatform(activity, adsPlatforms, adInfo.adType, fullscreenAdListener, new OnTryPlatformListener() {
                    @Override
                    public void onTryPlatform(@NonNull Activity activityT, @NonNull AdsPlatform adsPlatformT, @NonNull ContextExtFullscreenAdListener contextExtFullscreenAdListener) {
                        // since the wait is activity-dependent, re-calculate time to wait here
                        final int timeoutMs = _getInterstitialLoadProgressTimeoutMs(activityT);

                        // The ad code depends on the platform, so it is resolved again before each
                        // attempt.
                        adInfo.updateAdCode(adsPlatformT);

                        // A null result means the cached ad is already showing for another
                        // listener; getFullscreenAd has already passed -7 to this wrapper, which
                        // does not fall back and dismisses the dialog.
                        final FullscreenAd fullscreenAd = getFullscreenAd(activityT, adsPlatformT, adInfo, contextExtFullscreenAdListener);

                        if (fullscreenAd != null) {
                            fullscreenAd.preload();

                            runInNewThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // Sleeping on a separate thread keeps the main thread free
                                        // while the dialog is visible.
                                        Thread.sleep(MIN_AD_PROGRESS_VISIBLE_MS);

                                        _runOnMainThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Uses the timeout read for this attempt's activity
                                                // before the ad was fetched.
                                                fullscreenAd.tryToShow(timeoutMs);
                                            }
                                        });

                                    } catch (Throwable e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    }
                });
            }
        });
    }

    /**
     * @return true if one of the preloaded ads was shown and therefore the normal flow should be interrupted
     */
    public static boolean showInterstitialAdIfPreloaded(@NonNull final Activity activity, final @NonNull ArrayList<AdsPlatform>
                                                                adsPlatforms, @NonNull final AdInfo adInfo, @NonNull final FullscreenAd.FullscreenAdListener fullscreenAdListener) {
        // Walks the platforms in order and stops at the first cached ad that is preloaded and
        // allowed to show. Nothing here starts a dialog, so the wrapper's dismiss step has nothing
        // to close unless a dialog is already open.
        A.sendAdEvent("siaip", "ty=" + A.c(adInfo.adType, 1), DEBUG, 1.0f);

        ContextExtFullscreenAdListener contextExtFullscreenAdListener = new ContextExtFullscreenAdListener(activity, fullscreenAdListener);

        for (AdsPlatform adsPlatform : adsPlatforms) {
            // With two or more skips the forced platform is considered and the self-ad events are
            // sent, even if its ad then turns out not to be ready.
            if (adsPlatform.onlyShowWhenForced()) {
                if (getAdsPreloadSkips(activity) >= RESHOW_INTERVAL_PRELOAD_MAX_SKIPS) {
                    A.sendAdEvent("self_ad", "shown", DEBUG, 1.0f);
                    A.sendAdEvent("self-ad shown", getAnalyticsInfo(activity), DEBUG, 1.0f);
                    A.sendAdEvent("sas_unq", A.getRegion() + "," + A.getDevice(), DEBUG, 0);
                } else
                    continue; // this platform should not show a self-ad
            }

            // Null when the cached ad for this key is showing for a different listener; that
            // listener has then already received -7.
            FullscreenAd fullscreenAd = getFullscreenAd(activity, adsPlatform, adInfo, contextExtFullscreenAdListener);
            if (fullscreenAd == null) continue;

            if (fullscreenAd.showIfPreloadedAndAllowedToShow_and_preloadAnother()) {
                // A shown ad resets the skip streak; for example, after skips reach 2 and a forced
                // ad shows, forced platforms are skipped again on the next call.
                setAdsPreloadSkips(activity, 0);
                return true;
            }
        }

        // Nothing was shown, so the streak grows by one: 0 becomes 1, then 2, after which
        // forced-only platforms are eligible.
        setAdsPreloadSkips(activity, getAdsPreloadSkips(activity) + 1);
        return false;
    }

    /**
     * Passes the caller's listener directly, without the dialog-handling wrapper, and only starts
     * preloading; showing is left to a later call.
     */
    public static void preloadInterstitialAd(@NonNull final Activity activity, @NonNull final AdsPlatform adsPlatform, @NonNull final AdInfo adInfo, @NonNull FullscreenAd.FullscreenAdListener fullscreenAdListener) {
        A.sendAdEvent("pia", "ty=" + A.c(adInfo.adType, 1), DEBUG, 1.0f);

        FullscreenAd fullscreenAd = getFullscreenAd(activity, adsPlatform, adInfo, fullscreenAdListener);
        if (fullscreenAd == null) return;

        fullscreenAd.preload();
    }

    /**
     * The list must not be empty, since its first entry is removed and tried unconditionally, even
     * if it lacks the ad type.
     */
    private static void tryForEachPlatform(@NonNull Activity activity, @NonNull ArrayList<AdsPlatform> adsPlatforms, @NonNull final AdType adType
                                                , @NonNull FullscreenAd.FullscreenAdListener fullscreenAdListener, OnTryPlatformListener onTryPlatformListener) {
        // A copy is consumed, so the caller's list is left untouched and each platform is tried at
        // most once per call.
        final ArrayList<AdsPlatform> bkupAdsPlatforms = new ArrayList<>(adsPlatforms);

        // One wrapper serves the whole chain, so the dialog stays up during fallback and is
        // dismissed only when a finish is finally forwarded.
        final ContextExtFullscreenAdListener adListener = new ContextExtFullscreenAdListener(activity, fullscreenAdListener) {
            @Override
            public void onInterstitialAdFinished(int finishReason) {
                AdsPlatform foundPlatformToTryNext = null;
                // these finish reasons don't fall back to the next platform
                if (finishReason != -1 && finishReason != -7 && finishReason != -3
                        && finishReason != -4 && finishReason != -6 && finishReason != -8) {

                    // Drops platforms that lack the ad type. For example, with [P1, P2, P3] where
                    // P1 finishes with -2 and P2 lacks the type, P2 is discarded and P3 is tried.
                    while (bkupAdsPlatforms.size() > 0 && foundPlatformToTryNext == null) {
                        AdsPlatform adsPlatform = bkupAdsPlatforms.remove(0);

                        if (adsPlatform.hasAdType(adType))
                            foundPlatformToTryNext = adsPlatform;
                    }

                }

                if (foundPlatformToTryNext != null) {

                    D.w("failed to show ad from previous platform; trying adsPlatform=" + foundPlatformToTryNext);

                    // Passing this wrapper again lets a later failure continue the chain from the
                    // remaining copy.
                    onTryPlatformListener.onTryPlatform(activity, foundPlatformToTryNext, this);
                } else {
                    // The list is used up or the reason does not fall back, so the dialog is
                    // dismissed and the caller's listener receives the reason.
                    super.onInterstitialAdFinished(finishReason);
                }
            }
        };

        onTryPlatformListener.onTryPlatform(activity, bkupAdsPlatforms.remove(0), adListener);
    }

    interface OnTryPlatformListener {
        void onTryPlatform(@NonNull Activity activity, @NonNull AdsPlatform adsPlatform
                            , @NonNull ContextExtFullscreenAdListener contextExtFullscreenAdListener);
    }

    /**
     * Returns the cached ad for this platform, type and orientation, rebound to the new activity
     * and listener, or creates and caches a new one.
     */
    @Nullable
    public static FullscreenAd getFullscreenAd(@NonNull Activity activity, @NonNull AdsPlatform adsPlatform
                        , @NonNull AdInfo adInfo, @NonNull FullscreenAd.FullscreenAdListener fullscreenAdListener) {

        String key = getInterstitialAdsKey(activity, adsPlatform, adInfo.adType);

        {
            FullscreenAd.FullscreenAdListener adCallback;

            final FullscreenAd fullscreenAd = fullscreenAds.get(key);
            if (fullscreenAd != null) {
                adCallback = fullscreenAd.fullscreenAdListener;

                // A different listener takes over: if the ad is on screen, the newcomer is refused
                // with -7 and the cached ad is left as it is; otherwise the old listener is
                // finished with -3.
                if (adCallback != null && adCallback != fullscreenAdListener) // dismiss my old listener dialog and continue with the new one if it was specified
                    if (fullscreenAd.isAdShowing()) {
                        fullscreenAdListener.onInterstitialAdFinished(-7);
                        return null;
                    } else
                        fullscreenAd.triggerOnFinish(-3);

                // Runs even when the listener is the same, so every caller gets a reset ad bound
                // to its activity.
                fullscreenAd.resetForReuse();
                fullscreenAd.fullscreenAdListener = fullscreenAdListener;
                fullscreenAd.activity = activity;
                return fullscreenAd;
            }
        }

        FullscreenAd fullscreenAd = new FullscreenAd(activity, adsPlatform, adInfo, fullscreenAdListener);

        fullscreenAds.put(key, fullscreenAd);

        return fullscreenAd;
    }

    /**
     * Read from the given activity's resources, so the value can vary with its configuration.
     */
    static int _getInterstitialLoadProgressTimeoutMs(Context context) {
        return context.getResources().getInteger(R.integer.ads_interstitial_load_progress_timeout_ms);
    }

    /**
     * Runs inline when already on the main thread; otherwise it is posted, so the callback runs
     * later and asynchronously.
     */
    static void _runOnMainThread(Runnable r) {
        Looper mainLooper = Looper.getMainLooper();

        boolean isMainThread = Looper.myLooper() == mainLooper;
        if (isMainThread)
            r.run();
        else
            new Handler(mainLooper).post(r);
    }

    /**
     * Any type other than Rewarded falls back to the interstitial key; both counters default to 0.
     */
    public static int getAdsShown(@NonNull Context context, AdType adType) {
        int ret = getSettings(context).getInt(adType == AdType.Rewarded ? SETT_REWARDED_ADS_SHOWN_KEY : SETT_INTERSTITIAL_ADS_SHOWN_KEY, 0);

        return ret;
    }

    static int getAdsLeftApp(@NonNull Context context, AdType adType) {
        return getSettings(context).getInt(adType == AdType.Rewarded ? SETT_REWARDED_ADS_LEFT_APP_KEY : SETT_INTERSTITIAL_ADS_LEFT_APP_KEY, 0);
    }

    private static int getAdsPreloadSkips(@NonNull Context context) {
        return getSettings(context).getInt(SETT_INTERSTITIAL_ADS_PRELOAD_SKIPS_KEY, 0);
    }
    
    private static void setAdsPreloadSkips(@NonNull Context context, int value) {
        getSettings(context).edit().putInt(SETT_INTERSTITIAL_ADS_PRELOAD_SKIPS_KEY, value).apply();
    }

    /**
     * Formatted as left/shown, for example "3/40" after 40 interstitials with 3 that left the app.
     */
    @NonNull
    public static String getInterstitialAdStats(@NonNull Context context) {
        AdType adType = AdType.Interstitial;
        return getAdsLeftApp(context, adType) + "/" + getAdsShown(context, adType);
    }

    private static void runInNewThread(Runnable r) {
        new Thread(r).start();
    }

    /**
     * Any failure gives null, including the IllegalStateException that the advertising id client
     * throws on the main thread, so callers should be on a worker thread.
     */
    @WorkerThread
    private static String getAdvertisingId(Context context) {
        try {
            return AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
        }
        catch(Throwable t) {
            D.w("e=" + t);
        }

        return null;
    }

    /**
     * Also true when no interstitial has been shown yet, because the next show date is then null.
     */
    public static boolean isInterstitialAdReshowIntervalPassed(@NonNull Context context) {
        Boolean isWaitTimeSinceLastInterstitialPassedOrNullIfShouldInit = isTimeSinceLastInterstitialShown(context);

        return isWaitTimeSinceLastInterstitialPassedOrNullIfShouldInit == null
                || isWaitTimeSinceLastInterstitialPassedOrNullIfShouldInit;
    }

    /**
     * Computes 240 − 180·ctr^k minutes, with k = ln(2/3)/ln(0.0205) ≈ 0.104. A CTR of 0 gives 240,
     * the average 0.0205 gives 120, and 1 gives 60. For example, 0.1 gives about 240 − 180·0.787 ≈
     * 98 minutes.
     */
    private static double getInterstitialAdReshowInterval(@NonNull Context context) {
        double userCTRMid = getUserCTRMid(context);

        double wantedInterval = Math.pow(userCTRMid, Math.log((RESHOW_INTERVAL_MINS_LOW_CTR - RESHOW_INTERVAL_MINS_AVG_CTR)
                / (RESHOW_INTERVAL_MINS_LOW_CTR - RESHOW_INTERVAL_MINS_HIGH_CTR))
                / Math.log(INTERSTITIAL_AVG_CTR)) * -(RESHOW_INTERVAL_MINS_LOW_CTR - RESHOW_INTERVAL_MINS_HIGH_CTR) + RESHOW_INTERVAL_MINS_LOW_CTR;
        // An out-of-range value is only reported; the clamp below keeps the result within 60 to
        // 240.
        if (wantedInterval < RESHOW_INTERVAL_MINS_HIGH_CTR
                || wantedInterval > RESHOW_INTERVAL_MINS_LOW_CTR)
            A.sendDebugEvent("ittAdReshowInterval error", "iari=" + wantedInterval + ", AId=" + D.getAndroidId(context));

        return limit(RESHOW_INTERVAL_MINS_HIGH_CTR, wantedInterval, RESHOW_INTERVAL_MINS_LOW_CTR);
    }

    private static Date getNextShowDate(Context context) {
        // Minutes become whole seconds by truncation, for example 98.4 minutes gives 5904 seconds.
        return getNextShowDate(context, Calendar.SECOND, (int) (getInterstitialAdReshowInterval(context) * 60));
    }

    /**
     * Null when no last show time is stored, the stored value is null, or reading or parsing
     * fails; failures are reported.
     */
    private static Date getNextShowDate(Context context, int field, int amount) {
        try {
            SharedPreferences settings = getSettings(context);
            if (settings.contains(SETT_INTERSTITIAL_AD_LAST_SHOW_TIME_KEY)) {
                String lastShowTime = settings.getString(SETT_INTERSTITIAL_AD_LAST_SHOW_TIME_KEY, null);
                if (lastShowTime == null)
                    return null;
                return addTime(DATE_FORMAT.parse(lastShowTime), field, amount);
            }
        } catch (Throwable t) {
            A.sendDebugEvent("AdHelper.isTimeSinceLastInterstitialShown() error", t.getMessage());
        }

        return null;
    }

    /**
     * @return null if the ad was never shown before.
     */
    private static Boolean isTimeSinceLastInterstitialShown(Context context) {

        Date nextShowDate = getNextShowDate(context);

        return nextShowDate == null ? null : new Date().after(nextShowDate);
    }

    /**
     * With no interstitials shown, the division gives NaN (0/0) or Infinity (n/0); the clamp
     * leaves NaN as NaN, but the final check returns INTERSTITIAL_AVG_CTR in that case anyway. For
     * example, 3 left the app of 40 shown gives 0.075.
     */
    private static double getUserCTRMid(Context context) {
        AdType adType = AdType.Interstitial;
        double interstitialAdsShown = getAdsShown(context, adType);
        double interstitialAdsLeftApp = getAdsLeftApp(context, adType);
        double interstitialAdCTRMid = interstitialAdsLeftApp / interstitialAdsShown;
        // Infinity from n/0 is reported here, while NaN from 0/0 fails every comparison and is
        // not.
        if (interstitialAdCTRMid < 0 || interstitialAdCTRMid > 1 || interstitialAdsLeftApp > interstitialAdsShown)
            A.sendDebugEvent("userCTRMid error"
                    , "shown=" + interstitialAdsShown + ", opened=" + interstitialAdsLeftApp + ", AId=" + D.getAndroidId(context));

        interstitialAdCTRMid = limit(0, interstitialAdCTRMid, 1);
        return interstitialAdsShown == 0 ? INTERSTITIAL_AVG_CTR : interstitialAdCTRMid;
    }

    static SharedPreferences getSettings(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Uses the default calendar, so field arithmetic follows the device time zone and locale.
     */
    static Date addTime(Date date, int field, int amount) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(field, amount);
        return c.getTime();
    }

    /**
     * Returns null for null input or text that does not match DATE_FORMAT; parse failures are
     * reported as a custom exception.
     */
    public static Date getDateSafe(String dateString) {
        if (dateString == null) return null;

        try {
            return DATE_FORMAT.parse(dateString);

        } catch (ParseException e) {
            D.e("e=" + e);
            A.sendCustomException(new Error("getDateSafe error parsing " + dateString), DEBUG);
            return null;
        }
    }

    /**
     * Gives milliseconds until the stored no-ads end time, or 0 when it is missing, unparseable or
     * already past.
     */
    public static long getRemainingRewardedNoAdsTime(SharedPreferences sett) {
        Date noAdsEndDate = getDateSafe(sett.getString(SETT_REWARDED_AD_NO_ADS_END_TIME_KEY, null));
        if (noAdsEndDate != null) {
            long remainingNoAdsMs = noAdsEndDate.getTime() - (new Date()).getTime();
            if (remainingNoAdsMs > 0)
                return remainingNoAdsMs;
        }

        return 0;
    }

    /**
     * Returns true only if the dialog was created and show() returned. It refuses when a dialog is
     * already tracked, with a toast, or when the activity is finishing.
     */
    private static boolean _startProgressDialog(@NonNull Activity activity, boolean cancelable) {
        try {

            if (progressDialog != null) {
                D.e("ERROR: Ad progress dialog already shown!!");
                Toast.makeText(activity, "Progress dialog already shown", Toast.LENGTH_LONG).show();
                return false;
            }

            if (activity.isFinishing()) return false;

            // The dialog's runnable dismisses it unconditionally, so closing it clears the static
            // field.
            progressDialog = new LoadingDialog(activity, android.R.style.Theme_NoTitleBar_Fullscreen, true, cancelable, new Runnable() {
                @Override
                public void run() {
                    _dismissProgressDialog(false);
                }
            });

            progressDialog.show();

            return true;

        } catch (Throwable e) {
            A.sendDebugEvent("AdHelper._startProgressDialog() error", "e=" + D.getExceptionInfo(e));
            e.printStackTrace();
            // Drops the reference only when the dialog never became visible, so a dialog that is
            // on screen stays tracked and can still be dismissed.
            if (progressDialog != null && !progressDialog.isShowing()) progressDialog = null;
        }

        return false;
    }

    private static void dismissProgressDialogIfIsShowingOnly() {
        _dismissProgressDialog(true);
    }

    /**
     * Copies the field into a local first. When onlyIfShowing is set and the dialog is not
     * visible, it returns without touching the field.
     */
    private static void _dismissProgressDialog(boolean onlyIfShowing) {
        Dialog progressDialogT = progressDialog;
        if (progressDialogT == null || onlyIfShowing && !progressDialogT.isShowing()) return;

        try {
            progressDialogT.dismiss();
        } catch (Throwable e) {
            // The "not attached to window manager" failure is still printed but not reported; the
            // field is cleared whether or not dismiss throws.
            boolean notAttachedToWindowManagerMessage = e instanceof IllegalArgumentException && e.getMessage() != null
                    && e.getMessage().contains("not attached to window manager");
            if (!notAttachedToWindowManagerMessage) // don't report "not attached to window manager" msg
                A.sendDebugEvent("AdHelper._dismissProgressDialog() error", "e=" + D.getExceptionInfo(e));
            e.printStackTrace();
        }
        progressDialog = null;
    }

    /**
     * When clicks is 0, this increments the stored left-app counter for the type, updates user
     * properties, and sends events carrying device and advertising ids. getAdvertisingId blocks,
     * so this path belongs off the main thread. Otherwise only the click user property and the
     * repeated-click event are updated.
     */
    static void logAdLeftApp(Context context, AdType adType, @NonNull String adEvent, int clicks) {
        if (clicks == 0) {
            int adsLeft = getAdsLeftApp(context, adType) + 1;
            getSettings(context).edit().putInt(adType == AdType.Rewarded ? SETT_REWARDED_ADS_LEFT_APP_KEY : SETT_INTERSTITIAL_ADS_LEFT_APP_KEY, adsLeft).apply();

            A.setUserPropertyFlooredExponentially(adType == AdType.Rewarded ? "rw_ads_opened" : "itt_ads_opened", adsLeft);

            A.setUserProperty("country", A.getCountry());

            String androidId = D.getAndroidId(context);
            String advertisingId = getAdvertisingId(context);
            // apply() updates the in-memory preferences immediately, so adsLeftApp already
            // includes the increment above.
            int adsShown = getAdsShown(context, adType), adsLeftApp = getAdsLeftApp(context, adType);
            // Any user shown more than one ad counts as repeated, for example 2 shown gives Y.
            boolean repeated = adsShown > 1;

            sendAdEvent(adEvent, "left");

            if (adType == AdType.Rewarded)
                A.sendAdEvent(adEvent + "_left_d"
                        , A.YN(repeated) + ",," + getDeviceUniqueId(context), true, 1);
            else {
                if (!repeated) A.sendAdEvent("first_ad_opened", adEvent + ",left, s=" + adsShown, DEBUG, 1.0f);

                A.sendAdEvent("itt_left_e", adEvent + androidId + "," + A.getLocalDate() + "," + A.getRegion() + "," + adsLeftApp + "/" + adsShown, true, 1);
                A.sendAdEvent("itt_left_d", adEvent + A.YN(repeated) + ",," + getDeviceUniqueId(context), true, 1);

                A.sendCustomException(new Error("itt_left " +  adEvent + A.YN(repeated) + ",," + getDeviceUniqueId(context)), DEBUG);
            }
        } else {
            // Reads the stored last-clicks value rather than the clicks argument.
            A.setUserPropertyFlooredExponentially(adType == AdType.Rewarded ? "rw_last_ad_clicks" : "itt_last_ad_clicks", getSettings(context).getInt(SETT_LAST_AD_CLICKS_KEY, 0));

            if (clicks > 5)
                A.sendAdEvent("sameAdClicks", adEvent + "," + getDeviceUniqueId(context), DEBUG, 1.0f);
        }
    }

    /**
     * String concatenation turns a null advertising id into the text "null", so the result is
     * never null.
     */
    public static String getDeviceUniqueId(Context context) {
        return getAdvertisingId(context) + "," + D.getAndroidId(context) + "," + A.getRegion() + "," + A.getDevice();
    }

    static void sendAdEvent(String adEvent, String msg) {
        A.sendAdEvent(adEvent, msg, DEBUG, 1.0f);
    }

    /**
     * Differs from sendAdEvent only in the last argument passed to A.sendAdEvent, 0.01 instead of
     * 1.0.
     */
    static void sendFrequentAdEvent(String adEvent, String msg) {
        A.sendAdEvent(adEvent, msg, DEBUG, 0.01f);
    }



    /**
     * Orientation is the configuration constant (1 portrait, 2 landscape), so rotating the device
     * selects a separately cached ad.
     */
    private static String getInterstitialAdsKey(@NonNull Activity activity, @NonNull AdsPlatform adsPlatform, @NonNull AdType adType) {
        return adsPlatform.getClass().getSimpleName() + "_" + adType + "_" + activity.getResources().getConfiguration().orientation;
    }

    /**
     * Multi-line description of the cached ad's state for this key, or "Not initialised" when none
     * is cached.
     */
    public static String getDebugPlatformInfo(@NonNull Activity activity, @NonNull AdsPlatform adsPlatform, @NonNull AdType adType) {
        String key = getInterstitialAdsKey(activity, adsPlatform, adType);
        D.i("key=" + key);

        String ret = "\n" + key;

        FullscreenAd fullscreenAd = fullscreenAds.get(key);
        if (fullscreenAd != null) {
            ret += "\nState: " + fullscreenAd.getState();
            ret += "\nPreload attempts: " + fullscreenAd.preloadAttempts;
            ret += "\nConsecutive failed loads: " + fullscreenAd.consecutiveFailedLoads;

            Ad ad = fullscreenAd.getAd();
            ret += ad == null ? "\nAd: Not initialised" : "\nAd is loaded: " + ad.isLoaded();
        }
        else
            ret += "\nNot initialised";

        return ret;
    }

    /**
     * Compact single-line form of the same details for analytics, or just "n" when no ad is given.
     */
    private static String getAnalyticsPlatformInfo(FullscreenAd fullscreenAd) {
        String ret = "";

        if (fullscreenAd != null) {
            ret += "st=" + FullscreenAd.State.abr(fullscreenAd.getState());
            ret += ",pa=" + fullscreenAd.preloadAttempts;
            ret += ",fl=" + fullscreenAd.consecutiveFailedLoads;

            Ad ad = fullscreenAd.getAd();
            ret += ad == null ? ",ad=n" : ",al=" + A.yn(ad.isLoaded());
        }
        else
            ret += "n";

        return ret;
    }

    /**
     * Calls getInterstitialAdReshowInterval, which can send a debug event when the raw interval
     * falls out of range.
     */
    public static String getDebugVarsInfo(Context context) {
        Date nextShowDate = getNextShowDate(context);

        double reshowInterval = getInterstitialAdReshowInterval(context);

        String ret = "";
        ret += "\nMid ctr: " + getUserCTRMid(context);
        ret += "\nMid int: " + reshowInterval + "m=" + reshowInterval / 60 + "h";
        ret += "\nNext show: " + (nextShowDate != null ? nextShowDate.toString() : "null");
        ret += "\nPreload skips: " + getAdsPreloadSkips(context);
        ret += "\nt.s.: " + getAdsShown(context, AdType.Interstitial);
        ret += "\nt.c.: " + getAdsLeftApp(context, AdType.Interstitial);

        return ret;
    }

    private static String getAnalyticsVarsInfo(Context context) {
        return getAdsShown(context, AdType.Interstitial) + "/" + getAdsLeftApp(context, AdType.Interstitial) + ",ip=" + A.yn(isInterstitialAdReshowIntervalPassed(context))
                + ",sk=" + getAdsPreloadSkips(context);
    }

    /**
     * The two fixed keys follow getInterstitialAdsKey's format for one platform class in
     * orientations 1 and 2.
     */
    static String getAnalyticsInfo(Context context) {
        String ret = "";
        ret += getAnalyticsVarsInfo(context);
        ret += ";i" + 1 + "=" + getAnalyticsPlatformInfo(fullscreenAds.get("AdmobAdsPlatform_Interstitial_1"));
        ret += ";i" + 2 + "=" + getAnalyticsPlatformInfo(fullscreenAds.get("AdmobAdsPlatform_Interstitial_2"));

        return ret;
    }

    /**
     * Links an ad's lifecycle to the shared loading dialog: opening the ad lets the dialog be
     * closed, and finishing it dismisses the dialog before the caller's listener hears about it.
     */
    private static class ContextExtFullscreenAdListener extends FullscreenAd.ExtFullscreenAdListener {

        @NonNull Context context;

        ContextExtFullscreenAdListener(@NonNull Context context, @NonNull FullscreenAd.FullscreenAdListener fullscreenAdListener) {
            super(fullscreenAdListener);

            this.context = context;
        }

        @Override
        public void onInterstitialAdOpened() {
            // The dialog may already be gone, so the null check stops a late open callback from
            // failing.
            if (progressDialog != null) progressDialog.setCanClose();

            super.onInterstitialAdOpened();
        }

        @Override
        public void onInterstitialAdLeftApplication(String adEvent, int finishClicks) {
            super.onInterstitialAdLeftApplication(adEvent, finishClicks);
        }

        @Override
        public void onInterstitialAdFinished(int finishReason) {

            // Dismissing first means the forwarded listener already sees the dialog closed; a
            // dialog that is not visible is left in place.
            dismissProgressDialogIfIsShowingOnly();

            super.onInterstitialAdFinished(finishReason);
        }
    }

    /**
     * Clamps x into [a, b]; NaN fails both comparisons and is returned unchanged.
     */
    private static double limit(double a, double x, double b) {
        return x < a ? a : x > b ? b : x;
    }

}
