package com.solvelin.appsupport.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.components.ExtAlertDialog;
import com.solvelin.appsupport.helper.AH;
import com.zalvotec.debug.D;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Shows legal text in a dialog, either from a raw HTML resource or by loading a URL in a WebView.
 */
public class DialogWebview {

    /**
     * show dialog webview for privacy policy
     *
     * @param context  - Context
     * @param listener - OnFinishedListener
     */
    public static void showPrivacyPolicy(BaseActivity<?, ?, ?> context, OnFinishedListener listener) {
        // Only the app name is URI-encoded. The package name and settLanguage are inserted as they
        // are.
        String url = "https://appvendor.example/android/legal/privacy_policy.php?" +
                "app_package=" + context.getPackageName() +
                "&browser=dialog" +
                "&lang=" + context.app.settLanguage +
                "&app_name=" + Uri.encode(context.getText(R.string.t_app_title).toString());
        show(context, R.string.t_Privacy_policy, url, listener);
    }

    /**
     * show dialog webview for terms of service
     *
     * @param context  - Context
     * @param listener - OnFinishedListener
     */
    public static void showTermsOfService(BaseActivity<?, ?, ?> context, OnFinishedListener listener) {
        // The app and company names are URI-encoded. The package name and settLanguage are not.
        String url = "https://appvendor.example/android/legal/terms_and_conditions.php?" +
                "app_package=" + context.getPackageName() +
                "&browser=dialog" +
                "&lang=" + context.app.settLanguage +
                "&app_name=" + Uri.encode(context.getText(R.string.t_app_title).toString()) +
                "&company_name=" + Uri.encode(context.getText(R.string.developer_title).toString());
        show(context, R.string.t_Terms_of_Service, url, listener);
    }

    /**
     * show dialog webview for an url
     *
     * @param context      - Context
     * @param titleId      - title resource id
     * @param urlLocator   - url to load in webview
     * @param onFinishedListener - OnFinishedListener
     */
    public static void show(
            final BaseActivity<?, ?, ?> context,
            int titleId,
            final String urlLocator,
            final OnFinishedListener onFinishedListener) {
        // An assetFileId of 0 selects the WebView branch.
        show(context, titleId, 0, urlLocator, onFinishedListener);
    }

    /**
     * show dialog with the content of a raw html resource
     *
     * @param context          - Context
     * @param titleId          - title resource id
     * @param assetFileId      - raw resource to show as html text
     * @param onFinishedListener    - OnFinishedListener
     */
    public static void show(
            final BaseActivity<?, ?, ?> context,
            final int titleId,
            final int assetFileId,
            OnFinishedListener onFinishedListener) {
        // The URL is null here. If assetFileId is not positive, the dialog gets no content view.
        show(context, titleId, assetFileId, null, onFinishedListener);
    }

    /**
     * show dialog with a raw html resource or, if none, a webview for an url
     *
     * @param context          - Context
     * @param titleId          - title resource id
     * @param assetFileId      - if > 0, raw resource to show as html text
     * @param urlLocator       - url to load in webview
     * @param onFinishedListener    - OnFinishedListener
     */
    @SuppressWarnings("ConstantConditions")
    public static void show(final BaseActivity<?, ?, ?> context, final int titleId, final int assetFileId, final String urlLocator, final OnFinishedListener onFinishedListener) {

        // This logs under the privacyPolicyUrl label for every call, including terms pages and raw
        // resources, where the value is null.
        D.w("privacyPolicyUrl=" + urlLocator);
        // create dialog
        ExtAlertDialog dialog = new ExtAlertDialog(context);
        // set title
        dialog.setTitle(titleId);

        // raw resource content
        if (assetFileId > 0) {
            // A positive assetFileId takes precedence, and urlLocator is then ignored.
            ScrollView sv = new ScrollView(context);
            //noinspection ConstantConditions
            sv.setBackgroundColor(AH.getCurrentThemeAttrColor(context, R.attr.dialogBackgroundColor));
            dialog.setView(sv);

            // content layout
            LinearLayout line = new LinearLayout(context);
            sv.addView(line);
            line.setOrientation(LinearLayout.VERTICAL);
            LinearLayout sub = new LinearLayout(context);
            line.addView(sub);
            sub.setOrientation(LinearLayout.VERTICAL);
            int px = AH.px(context, 18);
            sub.setPadding(px, 0, px, 0);
            // text view
            TextView tv = new TextView(context);
            // This is null if reading fails.
            String agreement = readRawTextFile(context, assetFileId);
            // The flag-taking fromHtml overload exists from API 24. Older versions use the
            // one-argument form.
            if (Build.VERSION.SDK_INT >= 24) {
                //noinspection deprecation
                tv.setText(Html.fromHtml(agreement, Html.FROM_HTML_MODE_COMPACT));
            } else {
                //noinspection deprecation
                tv.setText(Html.fromHtml(agreement));
            }
            tv.setPadding(0, AH.px(context, 4), 0, 0);
            sub.addView(tv);
        } else {
            // load url
            if (urlLocator != null) {
                // is url
                WebView wv = new WebView(context);
                wv.loadUrl(urlLocator);
                dialog.setView(wv);
            }
        }

        // add close button
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.t_Close), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // cancel() rather than dismiss() so the cancel listener fires and the finished
                    // listener is told.
                    dialog.cancel();
                } catch (Throwable t) {
                    t.printStackTrace();
                }

            }
        });

        // set on cancel listener
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // This always reports agreed as true. Closing is the only way out of this dialog.
                if (onFinishedListener != null) {
                    onFinishedListener.onFinished(true);
                }
            }
        });

        // size of the dialog screen
        dialog.getWindow().setLayout(AH.px(context, 290), AH.px(context, 290));

        // show dialog
        dialog.show();

    }

    /**
     * Called when the dialog is closed by cancel.
     */
    public interface OnFinishedListener {
        void onFinished(boolean agreed);
    }

    /**
     * Reads the resource line by line with the default charset. Every line, including the last,
     * gets '\n'. Returns null on an IOException.
     */
    public static String readRawTextFile(Context ctx, int resId) {
        InputStream inputStream = ctx.getResources().openRawResource(resId);

        InputStreamReader inputreader = new InputStreamReader(inputStream);
        BufferedReader buffreader = new BufferedReader(inputreader);
        String line;
        StringBuilder text = new StringBuilder();

        try {
            while ((line = buffreader.readLine()) != null) {
                text.append(line).append('\n');
            }
        } catch (IOException e) {
            return null;
        }
        return text.toString();
    }

}
