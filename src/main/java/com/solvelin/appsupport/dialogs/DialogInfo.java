package com.solvelin.appsupport.dialogs;

import android.app.AlertDialog;
import android.content.DialogInterface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.components.ExtAlertDialog;
import com.solvelin.appsupport.runnables.CompletionListener;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

/**
 * A message dialog with a single button and an optional completion callback.
 */
public class DialogInfo {

    // statics

    /**
     * Shows a message with one button (note the order: message before title).
     */
    public static void show(@NonNull BaseActivity<?, ?, ?> context, @NonNull CharSequence message, @NonNull CharSequence title, @Nullable CharSequence okText) {
        DialogInfo.display(context, title, message, okText, null);
    }

    /**
     * @param context    - An activity to create and bind the dialog to.
     * @param title      - Set the title displayed in the AlertDialog
     * @param message    - Set the message to display
     * @param onComplete - CompletionListener listener
     */
    public static void display(@NonNull BaseActivity<?, ?, ?> context, @NonNull CharSequence title, @NonNull CharSequence message, @Nullable CompletionListener onComplete) {
        // A null button text falls back to t_Ok.
        DialogInfo.display(context, title, message, null, onComplete);
    }

    /**
     * @param context        - An activity to create and bind the dialog to.
     * @param title          - Set the title displayed in the AlertDialog
     * @param message        - Set the message to display
     * @param positiveButton - set to "Ok" by default
     * @param onComplete     - CompletionListener listener
     */
    public static void display(@NonNull BaseActivity<?, ?, ?> context, @NonNull CharSequence title, @NonNull CharSequence message, @Nullable CharSequence positiveButton, @Nullable CompletionListener onComplete) {

        try {
            AlertDialog.Builder builder = new ExtAlertDialog.Builder(context)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(
                            positiveButton == null ? context.getString(R.string.t_Ok) : positiveButton,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    if (onComplete != null) {
                                        onComplete.onComplete(true);
                                    }
                                }
                            });

            if (onComplete != null) {
                // A cancel from back or outside also reports true, so the callback cannot tell it
                // apart from a button press.
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        onComplete.onComplete(true);
                    }
                });
            }

            // The builder is set up on the calling thread. Only creating and showing the dialog is
            // handed to runOnUiThreadHandled.
            context.runOnUiThreadHandled(new Runnable() {
                @Override
                public void run() {
                    builder.create().show();
                }
            });
        } catch (Exception e) {
            // A setup failure reports false with the exception, then is printed and sent as a
            // debug event.
            if (onComplete != null) {
                onComplete.onComplete(false, e);
            }
            e.printStackTrace();
            A.sendDebugEvent("DialogInfo.show() exception", "e=" + D.getExceptionInfo(e));
        }
    }

}
