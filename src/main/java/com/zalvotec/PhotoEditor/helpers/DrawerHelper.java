/*
 * Shared drawer logic for activities. It sends analytics events for drawer selections and wires up
 * the "no ads" purchase button. The button label shows the purchase price when billing knows it
 * and is refreshed once inventory loads. Changes to whether ads may be shown reach the caller
 * through onCanShowAdsChanged. The callback fires once immediately, and again after a purchase
 * flow or a deferred billing check.
 */
package com.zalvotec.PhotoEditor.helpers;

import android.app.Activity;
import android.text.Html;
import android.view.View;
import android.widget.Button;

import com.solvelin.appsupport.payment.InAppBillingHelper;
import com.solvelin.appsupport.runnables.Runnable1;
import com.zalvotec.BitmapEditor.utils.BEA;
import com.zalvotec.PhotoEditor.R;

import java.util.Locale;

public class DrawerHelper
{
	/**
	 * Each selection is logged twice: once under a global drawer category and once under a
	 * category specific to the activity.
	 */
	public static void logDrawerSelected(String section, String activity) {
		BEA.sendBehaviourEvent("drawer", section);
		BEA.sendBehaviourEvent(activity + " drawer", section);
	}

	public static void initNoAdsExtensionButton(final Button noAdsButton, final Activity activity, final String logActivity, final Runnable1<Boolean> onCanShowAdsChanged) {

		// The text is set now without a price, then set again when billing inventory arrives and
		// the price can be known.
		_updateNoAdsButtonText(noAdsButton, activity);

		InAppBillingHelper.onceInventoryAvailable(new Runnable() {
			@Override
			public void run() {
				DrawerHelper._updateNoAdsButtonText(noAdsButton, activity);
			}
		});
		noAdsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InAppBillingHelper.launchNoAdsPurchaseFlow(activity, new Runnable() {
					@Override
					public void run() {
						// Reports true (ads allowed) unless billing knows the no-ads item was
						// purchased.
						onCanShowAdsChanged.run(!InAppBillingHelper.knownPurchasedNoAds());
					}
				});
				DrawerHelper.logDrawerSelected("no-ads", logActivity);
			}
		});

		// The result can be null while billing state is unknown. The runnable lets the caller be
		// told the real answer later.
		Boolean canShowAds = InAppBillingHelper.canShowAds(activity, new Runnable() {
			@Override
			public void run() {
				onCanShowAdsChanged.run(!InAppBillingHelper.knownPurchasedNoAds());
			}
		});
		// Unknown (null) is treated as ads allowed until billing says otherwise.
		onCanShowAdsChanged.run(canShowAds == null || canShowAds);
	}

	protected static void _updateNoAdsButtonText(Button noAdsButton, Activity activity) {
		String price = InAppBillingHelper.getNoAdsPrice();
		// Without a known price the suffix is empty, so only the bold title is shown.
		String priceString = price == null  ?  ""  :  " - " + activity.getString(R.string.no_ads_price_prefix) + " " + price;
		String html = String.format(Locale.ENGLISH, "<b>%s</b><i><small>%s</small></i>", activity.getString(R.string.no_ads_title), priceString);
		noAdsButton.setText(Html.fromHtml(html));
	}
}
