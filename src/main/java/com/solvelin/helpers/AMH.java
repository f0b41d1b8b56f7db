/*
 * Builds a store details query for a package, with an optional campaign referrer, and starts a
 * view intent for it. When no app handles the market scheme, it opens the web store page instead.
 */
package com.solvelin.helpers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

/**
 * App market helper: opens an app's Google Play page.
 */
public final class AMH {

	private AMH() {
	}

	/** Play campaign (referrer) of a store link: the app and the place in it that sends the user */
	public static class PlayCampaignParameters {
		public final String source, medium;

		public PlayCampaignParameters(Activity activity, String source) {
			// source is always this app's package name, and medium is the string passed in.
			this.source = activity.getPackageName();
			this.medium = source;
		}

		/** the value of the store link's referrer parameter */
		public String getReferrer() {
			return "utm_source=" + Uri.encode(source) + "&utm_medium=" + Uri.encode(medium);
		}
	}

	/** opens the store page of packageName in the Play Store app, or in the browser without it */
	public static void launchMarketUrl(Activity activity, String packageName, PlayCampaignParameters pcp) {
		// The referrer is encoded again as a single parameter value: package pkg.demo with medium
		// menu gives details?id=pkg.demo&referrer=utm_source%3Dpkg.demo%26utm_medium%3Dmenu.
		String query = "details?id=" + Uri.encode(packageName)
				+ (pcp != null ? "&referrer=" + Uri.encode(pcp.getReferrer()) : "");
		try {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://" + query)));
		} catch (ActivityNotFoundException e) {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/" + query)));
		}
	}
}
