/*
 * Links drawer items to analytics and to the no-ads purchase. logDrawerSelected sends behavior
 * events. initNoAdsExtensionButton labels the button now and again once billing inventory is
 * available. It also starts the purchase flow on click and reports through onCanShowAdsChanged
 * whether ads may show. That callback runs once immediately and may run again from the runnables
 * handed to the billing helper.
 */
package com.zalvotec.BitmapEditor.helpers;

import android.app.Activity;
import android.text.Html;
import android.view.View;
import android.widget.Button;

import com.solvelin.appsupport.payment.InAppBillingHelper;
import com.solvelin.appsupport.runnables.Runnable1;
import com.zalvotec.BitmapEditor.R;
import com.zalvotec.BitmapEditor.utils.BEA;

import java.util.Locale;

public class DrawerHelper {

    public static void logDrawerSelected(String itemName, String activity) {
        BEA.sendBehaviorEvent("drawer", itemName);
        // The second event is prefixed with the screen name, so one selection is counted both
        // overall and per screen.
        BEA.sendBehaviorEvent(activity+ " drawer", itemName);
    }

    public static void initNoAdsExtensionButton(final Button noAdsButton, final Activity activity,
                                                final String logActivity, final Runnable1<Boolean> onCanShowAdsChanged) {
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
                        // After the purchase flow, ads may show only if the no-ads purchase is not
                        // known.
                        onCanShowAdsChanged.run(!InAppBillingHelper.knownPurchasedNoAds());
                    }
                });

                logDrawerSelected("no-ads", logActivity);
            }
        });

        Boolean canShowAds;
        // canShowAds returns a Boolean, and null means the inventory is not loaded yet. The ads
        // then default to allowed until a purchase is known.
        if ((canShowAds = InAppBillingHelper.canShowAds(activity, new Runnable() {
            @Override
            public void run() {
                onCanShowAdsChanged.run(!InAppBillingHelper.knownPurchasedNoAds());
            }
        })) == null) {
            // inv not available
            canShowAds = true;
        }
        onCanShowAdsChanged.run(canShowAds);
    }

    protected static void _updateNoAdsButtonText(Button noAdsButton, Activity ctx) {
        String priceStr;
        String price = InAppBillingHelper.getNoAdsPrice();
        // With no price known the suffix is empty. A price such as "1.99" gives " - " followed by
        // the prefix string, a space and "1.99".
        priceStr = (price != null) ? " - " + ctx.getString(R.string.no_ads_price_prefix) + " " + price : "";

        String htmlText = String.format(Locale.ENGLISH,
                "<b>%s</b><i><small>%s</small></i>",
                ctx.getString(R.string.no_ads_title),
                priceStr);
        // Html.fromHtml renders the title in bold and the price suffix in small italics.
        noAdsButton.setText(Html.fromHtml(htmlText));
    }

    protected static void _toggleVisibility(View vw, boolean show) {
        // GONE also removes the view from layout, unlike INVISIBLE.
        vw.setVisibility(show ? View.VISIBLE : View.GONE);
    }

}
