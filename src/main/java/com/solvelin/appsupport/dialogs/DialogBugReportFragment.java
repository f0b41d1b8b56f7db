/*
 * Builds a bug-report dialog that collects the user's description and packs it into an email body
 * for a system chooser. The body holds the app version, device, memory, locale and theme details,
 * then any caller-supplied text, then the description. The two shorter overloads feed the
 * three-argument show: the plain one passes a null callback, and the Throwable one passes a
 * callback that appends error and cause blocks. The Submit handler is attached after the dialog is
 * shown, so it can reject short descriptions without closing the dialog.
 */
package com.solvelin.appsupport.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.adapter.item.ThemeInfo;
import com.solvelin.appsupport.components.ExtAlertDialog;
import com.solvelin.appsupport.runnables.Runnable1;
import com.zalvotec.debug.D;

import java.util.Locale;

public class DialogBugReportFragment {

    /**
     * Shows the report with only the device details and the user's text, with no extra block.
     */
    public static void show(final Activity context) {
        show(context, (Runnable1<StringBuilder>) null);
    }

    public static void show(final Activity context, final Throwable e) {
        // A null throwable yields the same report as the one-argument show.
        if (e == null) {
            DialogBugReportFragment.show(context, (Runnable1<StringBuilder>) null);
        } else {
            DialogBugReportFragment.show(context, new Runnable1<StringBuilder>() {

                @Override
                public void run(StringBuilder sb) {
                    // Each block starts with a blank line to set it apart from the device lines
                    // above. The cause block is added only when getCause() is non-null, and only
                    // that one level is appended.
                    sb.append("\n");
                    sb.append("Error");
                    sb.append(": ");
                    sb.append(D.getExceptionInfo(e));
                    sb.append("\n");
                    if (e.getCause() != null) {
                        sb.append("\n");
                        sb.append("Cause");
                        sb.append(": ");
                        sb.append(D.getExceptionInfo(e.getCause()));
                        sb.append("\n");
                    }
                }
            });
        }
    }

    /**
     * bodyCallback may be null. When given, it runs on each accepted Submit press and appends
     * after the device details, before the separator line and the user description.
     */
    public static void show(final Activity context, final Runnable1<StringBuilder> bodyCallback) {
        final Resources res = context.getResources();

        final View layout = context.getLayoutInflater().inflate(R.layout.dialog_bugreport, null);
        final EditText description = (EditText) layout.findViewById(R.id.description);

        ExtAlertDialog.Builder dlgAlert = new ExtAlertDialog.Builder(context);
        dlgAlert.setTitle(R.string.t_settings_report_title);
        dlgAlert.setView(layout);
        dlgAlert.setNegativeButton(R.string.t_Cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        dlgAlert.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
            }
        });
        // Passing null creates the button but leaves its click handling to the listener set after
        // show().
        dlgAlert.setPositiveButton(R.string.t_Submit, null);
        final AlertDialog dialog = dlgAlert.create();
        dialog.show();
        // getButton only returns the button once the dialog is shown. Replacing its click listener
        // also stops the default auto-dismiss, so the dialog closes only through the explicit
        // dismiss below.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v_) {
                // A description under 20 characters, for example 19, only shows a toast and leaves
                // the dialog open for editing.
                if (description.getText().length() < 20) {
                    Toast.makeText(context.getApplicationContext(), "Please describe your issue in more detail", Toast.LENGTH_LONG).show();
                } else {
                    try {
                        StringBuilder body = new StringBuilder();
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

                        // If the package lookup fails, only the version line is skipped; the rest
                        // of the body is still built.
                        try {
                            PackageInfo pInfo = null;
                            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                            body.append(res.getString(R.string.t_App_version) + ": ");
                            body.append(res.getString(R.string.t_app_title) + " " + pInfo.versionName);
                            body.append("\n");
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                        // Bytes times ten are divided by 1048576 in long arithmetic, which
                        // truncates, so ceil has nothing left to round. For example, 5,000,000
                        // bytes gives 50,000,000 / 1,048,576 = 47, shown as 4.7.
                        double freeMbytes = Math.ceil(Runtime.getRuntime().freeMemory() * 10L / 1048576L) / 10.0;
                        double maxMbytes = Math.ceil(Runtime.getRuntime().maxMemory() * 10L / 1048576L) / 10.0;
                        body.append(res.getString(R.string.t_Android_version) + ": " + android.os.Build.VERSION.RELEASE + "/" + android.os.Build.VERSION.SDK_INT + "\n");
                        body.append(res.getString(R.string.t_Manufacturer) + ": " + Build.MANUFACTURER + "\n");
                        body.append(res.getString(R.string.t_Model) + ": " + Build.MODEL + "\n");
                        body.append(res.getString(R.string.t_Product) + ": " + android.os.Build.PRODUCT + "\n");
                        body.append(res.getString(R.string.t_Cores) + ": " + Runtime.getRuntime().availableProcessors() + "\n");
                        body.append(res.getString(R.string.t_Memory) + ": " + freeMbytes + "/" + maxMbytes + "MB\n");
                        body.append(res.getString(R.string.t_Language) + ": " + Locale.getDefault().getDisplayLanguage() + " (" + Locale.getDefault().getLanguage() + ")\n");
                        body.append(res.getString(R.string.t_Country) + ": " + Locale.getDefault().getDisplayCountry() + " (" + Locale.getDefault().getCountry() + ")\n");
                        // Reads the stored sett_theme preference and falls back to
                        // ThemeInfo.defaultThemeResourceId when it is unset.
                        body.append(res.getString(R.string.t_Theme) + ": " + prefs.getString("sett_theme", ThemeInfo.defaultThemeResourceId) + "\n");
                        if (bodyCallback != null) {
                            bodyCallback.run(body);
                        }
                        body.append("\n_______________________\n\n");
                        body.append(description.getText());

                        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                        emailIntent.setType("plain/text");
                        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
                        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, res.getString(R.string.t_Bug_report) + ": " + res.getString(R.string.t_app_title));
                        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body.toString());
                        // The dialog is dismissed before the chooser starts, so if startActivity
                        // throws, the toast appears with the dialog already gone.
                        dialog.dismiss();
                        context.startActivity(Intent.createChooser(emailIntent, res.getString(R.string.t_Send_Email)));
                    } catch (Throwable t) {
                        // Any failure while building or sending shows its message as a toast. If
                        // the failure happens before dismiss, the dialog stays open for another
                        // attempt.
                        Toast.makeText(context.getApplicationContext(), t.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }
}
