/*
 * Callbacks reporting the load, display and reward events of an Ad.
 */
package com.solvelin.ads;

public interface AdListener
	{
	void onAdLoaded();

	/**
	 * @param adsPlatformErrorCode one of AdsPlatform.ERROR_CODE_*
	 */
	void onAdFailedToLoad(int adsPlatformErrorCode);

	void onAdOpened();

	void onAdClosed();

	void onAdLeftApplication();

	void onRewarded();
	}
