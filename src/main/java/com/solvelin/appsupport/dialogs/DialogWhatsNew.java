/*
 * Shows a full-screen, non-cancelable start screen with an info area, privacy policy and terms
 * buttons, and an accept button, then runs a finish callback once the user accepts. English
 * locales let the caller fill the info area, and other locales get a fixed thank-you line.
 * Accepting hides the layout, records consent and stores the installed versionCode under the app's
 * what's-new preference key. It then either closes at once or, when ads apply, waits for an
 * interstitial to finish before dismissing and calling the finish callback.
 */
package com.solvelin.appsupport.dialogs;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.components.ExtDialog;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.ActivityFullscreenAdListener;
import com.solvelin.appsupport.runnables.Runnable1;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

import java.util.Locale;

public class DialogWhatsNew {

    public static final boolean SHOW_SELF_ADD = false;

    /**
     * Passes a no-op finish runnable so the accept path can call it without a null check.
     */
    public static void show(final BaseActivity<?, ?, ?> activity, Runnable1<LinearLayout> infoInit) {
        show(activity, infoInit, new Runnable() {
            public void run() {
            }
        });
    }

    public static void show(final BaseActivity<?, ?, ?> activity, Runnable1<LinearLayout> infoInit, final Runnable onFinishRunnable) {
        final ExtDialog dlg = new ExtDialog(activity, android.R.style.Theme_NoTitleBar_Fullscreen);
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(activity.LAYOUT_INFLATER_SERVICE);
        final View dialogLayout = inflater.inflate(R.layout.start_screen, null);
        dlg.setContentView(dialogLayout);

        // content layout
        LinearLayout l = (LinearLayout) dialogLayout.findViewById(R.id.dlgView);
        LinearLayout dlgInfoView = (LinearLayout) dialogLayout.findViewById(R.id.dlgInfoView);

        // Only an exact "en" language code uses the caller's infoInit. For example, "de" skips
        // infoInit entirely, so its content appears only for English.
        if (Locale.getDefault().getLanguage().equals("en")) {
            infoInit.run(dlgInfoView);
        } else {
            try {
                activity.getPackageManager().getPackageInfo(activity.getApplicationInfo().packageName, 0);
                TextView installMessage = new TextView(activity);
                installMessage.setText(activity.getString(R.string.t_Thank_you_for_installing_X, activity.getString(R.string.t_app_title)));
                installMessage.setTextColor(Color.WHITE);
                installMessage.setTextSize(13);
                dlgInfoView.addView(installMessage);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        ((Button) dialogLayout.findViewById(R.id.privacyPolicyButton)).setOnClickListener(new View.OnClickListener() {

            // The policy dialogs are opened with a null listener, so closing them reports nothing
            // back here and does not count as acceptance.
            @Override
            public void onClick(View v) {
                A.sendBehaviorEvent("privacy_policy", "opened_from_button");
                // open PP dialog
                DialogWebview.showPrivacyPolicy(activity, null);
            }
        });

        ((Button) dialogLayout.findViewById(R.id.termsOfServiceButton)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                A.sendBehaviorEvent("terms_of_service", "opened_from_button");
                // open ToS dialog
                DialogWebview.showTermsOfService(activity, null);
            }
        });

        Button okButton = (Button) dialogLayout.findViewById(R.id.acceptButton);

        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    // Hiding the layout first gives immediate feedback, since the dialog itself
                    // may stay up until an interstitial finishes.
                    dialogLayout.setVisibility(View.GONE);
                    activity.app.updatePPConsent(true);
                    A.sendBehaviorEvent("privacy_policy", "accepted");
                    // set app version
                    try {
                        // If the package lookup fails, only the version write is skipped; consent
                        // is already recorded and the dialog still closes.
                        PackageInfo pinfo = activity.getPackageManager().getPackageInfo(activity.getApplicationInfo().packageName, 0);
                        AH.setSetting(activity, activity.app.getWhatsNewPrefKey(), pinfo.versionCode);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    AH.runOnUI(new Runnable() {
                        @Override
                        public void run() {
                            // When the app has ads and the install-time interstitial is allowed,
                            // dismissal and onFinishRunnable move into a one-shot listener
                            // registered before initAdManager(true) is called. Otherwise both
                            // happen at once.
                            if (activity.app.appHasAds()
                                    && activity.canShowInstallTimeInterstitialOnPrivacyPolicyAccepted()) {
                                activity.interstitialAdEventsListener.runOnceOnBeforeInterstitialAdFinishedListener(new ActivityFullscreenAdListener.OnBeforeInterstitialAdFinishedListener() {
                                    @Override
                                    public void onBeforeInterstitialAdFinished() {
                                        dlg.dismiss();
                                        onFinishRunnable.run();
                                    }
                                });
                                activity.initAdManager(true);
                            } else {
                                dlg.dismiss();
                                onFinishRunnable.run();
                            }
                        }
                    });
                } catch (Throwable t) {
                    // On any failure the error is logged and the dialog stays open, though its
                    // layout may already be hidden.
                    D.e("e=" + t);
                    t.printStackTrace();
                }
            }
        });

        // Back presses and outside taps cannot close the dialog, so onFinishRunnable is reached
        // only through the accept button.
        dlg.setCancelable(false);
        dlg.show();
        // Focus is requested after show(), once the content is attached to the dialog window.
        okButton.requestFocus();
        A.sendBehaviorEvent("install_page", "show");
    }
}
