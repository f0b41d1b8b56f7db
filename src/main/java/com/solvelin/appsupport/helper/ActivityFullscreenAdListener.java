/*
 * Holds at most one listener for the end of the next full-screen ad. A new registration replaces
 * an earlier one.
 */
package com.solvelin.appsupport.helper;

/**
 * Events of an activity's full-screen (interstitial) ad.
 */
public class ActivityFullscreenAdListener {

	public interface OnBeforeInterstitialAdFinishedListener {
		void onBeforeInterstitialAdFinished();
	}

	private OnBeforeInterstitialAdFinishedListener onBeforeFinished;

	/** the listener is told once, when the next interstitial finishes (or none is shown) */
	public void runOnceOnBeforeInterstitialAdFinishedListener(OnBeforeInterstitialAdFinishedListener listener) {
		onBeforeFinished = listener;
	}

	public void onInterstitialAdFinished(int finishReason) {
		OnBeforeInterstitialAdFinishedListener listener = onBeforeFinished;
		// Cleared before the call, so the listener runs only once. A listener that registers again
		// from inside its call is kept for the next ad.
		onBeforeFinished = null;
		if (listener != null)
			listener.onBeforeInterstitialAdFinished();
	}
}
