/*
 * Declares how one full-screen ad is loaded, shown and reported, and how its listener is attached.
 */
package com.solvelin.ads;

import android.app.Activity;
import android.content.Context;

/**
 * One full-screen ad of an AdsPlatform: load it, then show it once.
 */
public interface Ad
	{
	void setAdListener(AdListener adListener);

	void loadAd(Context context);

	boolean isLoaded();

	void show(Activity activity);

	String getAnalyticsAdInfo();

	String getAdUnitId();
	}
