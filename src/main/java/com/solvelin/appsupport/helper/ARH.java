/*
 * Reports how the resources see the screen: the density in dpi and the configured size class as a
 * word.
 */
package com.solvelin.appsupport.helper;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Resolution helper: the screen as the resources see it.
 */
public final class ARH {

	private ARH() {
	}

	/** the density (dpi) the app's resources are chosen for */
	public static int getApkResolutionVersion(Context context) {
		// The dpi value itself, for example 420, not a density bucket name.
		return context.getResources().getDisplayMetrics().densityDpi;
	}

	public static String getConfigurationScreenSizeName(Context context) {
		// screenLayout packs other flags besides the size, so it is masked first. Any value
		// outside the four known sizes gives "undefined".
		switch (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
			case Configuration.SCREENLAYOUT_SIZE_SMALL:
				return "small";
			case Configuration.SCREENLAYOUT_SIZE_NORMAL:
				return "normal";
			case Configuration.SCREENLAYOUT_SIZE_LARGE:
				return "large";
			case Configuration.SCREENLAYOUT_SIZE_XLARGE:
				return "xlarge";
			default:
				return "undefined";
		}
	}
}
