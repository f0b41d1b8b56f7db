/*
 * Wraps one platform ad object in a small state machine (Idle, Loading, Loaded, Failed, Showing)
 * that the platform's AdListener callbacks drive. preload() builds the ad on first use and starts
 * a load. tryToShow() either shows the ad at once or sets waitingToShow and arms a timeout, so
 * that onAdLoaded or onAdFailedToLoad ends the wait. The bound FullscreenAdListener hears a finish
 * reason through triggerOnFinish, which also unbinds it, so it hears at most one. Opens, clicks
 * and rewards are written to AdHelper's shared preferences and sent as ad events, and the timeout
 * runs on a main-looper Handler.
 */
package com.zalvotec.ads;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.solvelin.ads.Ad;
import com.solvelin.ads.AdListener;
import com.solvelin.ads.AdType;
import com.solvelin.ads.AdsPlatform;
import com.zalvotec.debug.D;

import java.util.Calendar;
import java.util.Date;

/**
 * The one cached full-screen ad of a platform, ad type and orientation (see AdHelper): preloads
 * it, shows it when asked and tells the bound listener how the request ended.
 * Finish reasons: -1 shown and closed, -2 failed to load or show, -3 replaced by another request,
 * -5 not loaded in time, -7 refused because one is already showing, -8 the activity is finishing.
 */
public class FullscreenAd implements AdListener
	{
	public enum State
		{
		/**
		 * abr() returns these short codes, and "n" for a null state.
		 */
		Idle("i"), Loading("lg"), Loaded("ld"), Failed("f"), Showing("s");

		private final String abr;

		State(String abr)
			{
			this.abr = abr;
			}

		public static String abr(State state)
			{
			return state == null ? "n" : state.abr;
			}
		}

	public interface FullscreenAdListener
		{
		void onInterstitialAdOpened();

		void onInterstitialAdLeftApplication(String adEvent, int clicks);

		void onInterstitialAdFinished(int finishReason);
		}

	/**
	 * Passes every event on to the wrapped listener; subclasses add to it.
	 */
	public static class ExtFullscreenAdListener implements FullscreenAdListener
		{
		private final FullscreenAdListener listener;

		public ExtFullscreenAdListener(FullscreenAdListener listener)
			{
			this.listener = listener;
			}

		@Override
		public void onInterstitialAdOpened()
			{
			listener.onInterstitialAdOpened();
			}

		@Override
		public void onInterstitialAdLeftApplication(String adEvent, int clicks)
			{
			listener.onInterstitialAdLeftApplication(adEvent, clicks);
			}

		@Override
		public void onInterstitialAdFinished(int finishReason)
			{
			listener.onInterstitialAdFinished(finishReason);
			}
		}

	/**
	 * triggerOnFinish sets this to null, and it stays null until it is assigned again. Until then,
	 * open, click and finish events reach no listener.
	 */
	FullscreenAdListener fullscreenAdListener;
	Activity activity;
	/**
	 * Counts every load started and is included in the preload event text. onAdLoaded resets
	 * consecutiveFailedLoads to 0, and show failures never raise it.
	 */
	int preloadAttempts;
	int consecutiveFailedLoads;

	private final AdsPlatform adsPlatform;
	private final AdHelper.AdInfo adInfo;
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Acts only if a show is still waiting. _show, triggerOnFinish and resetForReuse remove this
	 * callback, so a load that ends in time cancels it.
	 */
	private final Runnable onLoadTimeout = new Runnable()
	{
	@Override
	public void run()
		{
		if (waitingToShow)
			triggerOnFinish(-5);
		}
	};
	/**
	 * Built once on the first preload and then reused for every later load, with this object as
	 * its listener.
	 */
	private Ad ad;
	private State state = State.Idle;
	/**
	 * True while a tryToShow call waits for a running load. onAdLoaded then shows the ad, a load
	 * failure ends the request with -2, and the timeout ends it with -5.
	 */
	private boolean waitingToShow;
	/**
	 * Only showIfPreloadedAndAllowedToShow_and_preloadAnother sets this, so only its shows start a
	 * new load when the ad closes.
	 */
	private boolean preloadAfterClose;
	private int clicks;

	public FullscreenAd(Activity activity, AdsPlatform adsPlatform, AdHelper.AdInfo adInfo, FullscreenAdListener fullscreenAdListener)
		{
		this.activity = activity;
		this.adsPlatform = adsPlatform;
		this.adInfo = adInfo;
		this.fullscreenAdListener = fullscreenAdListener;
		}

	public State getState()
		{
		return state;
		}

	public Ad getAd()
		{
		return ad;
		}

	public boolean isAdShowing()
		{
		return state == State.Showing;
		}

	/**
	 * Starts loading unless an ad is loading, loaded or showing.
	 */
	public void preload()
		{
		// Idle and Failed fall through, so a failed ad is loaded again using the same ad object.
		if (state == State.Loading || state == State.Loaded || state == State.Showing)
			return;
		if (ad == null)
			{
			// The ad code is chosen only when a new ad object is built. Later loads reuse the
			// object that was built with it.
			adInfo.updateAdCode(adsPlatform);
			ad = adInfo.adType == AdType.Rewarded ? adsPlatform.getNewRewardedAd(activity, adInfo.adCode)
					: adsPlatform.getNewInterstitialAd(activity, adInfo.adCode);
			ad.setAdListener(this);
			}
		state = State.Loading;
		preloadAttempts++;
		AdHelper.sendFrequentAdEvent(_adEvent(), "preload " + preloadAttempts);
		ad.loadAd(activity);
		}

	/**
	 * Shows the ad now if it is loaded, or as soon as the running load ends within timeoutMs.
	 */
	public void tryToShow(int timeoutMs)
		{
		// For example, Idle or Failed ends the request at once with -2, and Showing ends it with
		// -7.
		if (state == State.Loaded)
			_show();
		else if (state == State.Loading)
			{
			waitingToShow = true;
			// If the load ends before timeoutMs, onAdLoaded shows the ad; otherwise onLoadTimeout
			// finishes with -5.
			handler.postDelayed(onLoadTimeout, timeoutMs);
			}
		else
			triggerOnFinish(state == State.Showing ? -7 : -2);
		}

	/**
	 * Shows a loaded ad if the re-show interval has passed (interstitials) and no rewarded no-ads
	 * time runs, and loads the next one once it closes; otherwise only makes sure one is loading.
	 *
	 * @return whether the ad is being shown
	 */
	public boolean showIfPreloadedAndAllowedToShow_and_preloadAnother()
		{
		// Rewarded ads always pass _isAllowedToShow, so only a loaded state is needed for them.
		if (state == State.Loaded && _isAllowedToShow())
			{
			preloadAfterClose = true;
			return _show();
			}
		// preload returns at once while an ad is Loading or Loaded, so calling this often starts
		// no extra loads.
		preload();
		return false;
		}

	/**
	 * Ends the current request: its listener, if any, hears finishReason once and is unbound.
	 */
	public void triggerOnFinish(int finishReason)
		{
		// The timeout is cancelled first so that a pending -5 cannot follow another reason.
		handler.removeCallbacks(onLoadTimeout);
		waitingToShow = false;
		// The field is cleared before the call, so a listener that triggers another finish from
		// inside its callback is not called a second time.
		FullscreenAdListener listener = fullscreenAdListener;
		fullscreenAdListener = null;
		D.i("finishReason=" + finishReason + ", state=" + state);
		if (listener != null)
			listener.onInterstitialAdFinished(finishReason);
		}

	/**
	 * Drops what a previous request was waiting for; a loaded ad stays.
	 */
	public void resetForReuse()
		{
		handler.removeCallbacks(onLoadTimeout);
		waitingToShow = false;
		}

	private boolean _isAllowedToShow()
		{
		if (adInfo.adType == AdType.Rewarded)
			return true;
		// Interstitials need both the re-show interval passed (or the debug flag set) and a
		// remaining rewarded no-ads time of exactly 0.
		return (AdHelper.DEBUG_ALWAYS_INTERVAL_PASSED || AdHelper.isInterstitialAdReshowIntervalPassed(activity))
				&& AdHelper.getRemainingRewardedNoAdsTime(AdHelper.getSettings(activity)) == 0;
		}

	private boolean _show()
		{
		handler.removeCallbacks(onLoadTimeout);
		waitingToShow = false;
		// The state is not changed here, so an ad that was Loaded stays Loaded for a later
		// request.
		if (activity == null || activity.isFinishing())
			{
			triggerOnFinish(-8);
			return false;
			}
		state = State.Showing;
		// Counts only the clicks made during this showing, which onAdLeftApplication reports.
		clicks = 0;
		ad.show(activity);
		return true;
		}

	private String _adEvent()
		{
		return adInfo.adType == AdType.Rewarded ? "rw" : "itt";
		}

	@Override
	public void onAdLoaded()
		{
		state = State.Loaded;
		consecutiveFailedLoads = 0;
		// A load that ends while nothing waits stays Loaded for the next tryToShow or show call.
		if (waitingToShow)
			_show();
		}

	@Override
	public void onAdFailedToLoad(int adsPlatformErrorCode)
		{
		// Show failures also arrive here. A failure while Showing is kept apart so it does not
		// count as a failed load, and it always ends the request with -2.
		boolean failedToShow = state == State.Showing;
		state = State.Failed;
		if (!failedToShow)
			consecutiveFailedLoads++;
		AdHelper.sendFrequentAdEvent(_adEvent(), (failedToShow ? "show failed " : "load failed ") + adsPlatformErrorCode);
		if (waitingToShow || failedToShow)
			triggerOnFinish(-2);
		}

	@Override
	public void onAdOpened()
		{
		boolean rewarded = adInfo.adType == AdType.Rewarded;
		// Keeps a per-type count of ads shown and the last show time, written in
		// AdHelper.DATE_FORMAT.
		AdHelper.getSettings(activity).edit()
				.putInt(rewarded ? AdHelper.SETT_REWARDED_ADS_SHOWN_KEY : AdHelper.SETT_INTERSTITIAL_ADS_SHOWN_KEY, AdHelper.getAdsShown(activity, adInfo.adType) + 1)
				.putString(rewarded ? AdHelper.SETT_REWARDED_AD_LAST_SHOW_TIME_KEY : AdHelper.SETT_INTERSTITIAL_AD_LAST_SHOW_TIME_KEY, AdHelper.DATE_FORMAT.format(new Date()))
				.apply();
		AdHelper.sendAdEvent(_adEvent(), "opened, " + AdHelper.getAnalyticsInfo(activity));
		if (fullscreenAdListener != null)
			fullscreenAdListener.onInterstitialAdOpened();
		}

	@Override
	public void onAdClosed()
		{
		// Set to Idle rather than Loaded because a shown ad has to be loaded again before it can
		// show again.
		state = State.Idle;
		triggerOnFinish(-1);
		// The listener hears -1 before the next load starts.
		if (preloadAfterClose)
			{
			preloadAfterClose = false;
			preload();
			}
		}

	@Override
	public void onAdLeftApplication()
		{
		// clicksBefore is the count before this click. For example, the first click reports 0 to
		// the listener and stores 1.
		final int clicksBefore = clicks++;
		AdHelper.getSettings(activity).edit().putInt(AdHelper.SETT_LAST_AD_CLICKS_KEY, clicks).apply();
		if (fullscreenAdListener != null)
			fullscreenAdListener.onInterstitialAdLeftApplication(_adEvent(), clicksBefore);

		// the advertising id lookup behind it must not run on the main thread
		final Context context = activity.getApplicationContext();
		new Thread(new Runnable()
		{
		@Override
		public void run()
			{
			AdHelper.logAdLeftApp(context, adInfo.adType, _adEvent(), clicksBefore);
			}
		}).start();
		}

	@Override
	public void onRewarded()
		{
		SharedPreferences sett = AdHelper.getSettings(activity);
		// The no-ads end is set to now plus REWARD_NO_ADS_DAYS days. Each reward restarts it from
		// now rather than adding to the previous end.
		Date noAdsEnd = AdHelper.addTime(new Date(), Calendar.DAY_OF_YEAR, AdHelper.REWARD_NO_ADS_DAYS);
		sett.edit()
				.putInt(AdHelper.SETT_REWARDED_ADS_REWARDS_KEY, sett.getInt(AdHelper.SETT_REWARDED_ADS_REWARDS_KEY, 0) + 1)
				.putString(AdHelper.SETT_REWARDED_AD_NO_ADS_END_TIME_KEY, AdHelper.DATE_FORMAT.format(noAdsEnd))
				.apply();
		AdHelper.sendAdEvent(_adEvent(), "rewarded");
		}
	}
