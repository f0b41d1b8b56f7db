/*
 * Shows a confirmation dialog with an optional checkbox and reports the outcome through one
 * two-value listener: whether the user confirmed and whether the box was ticked. The positive
 * button passes true, while the negative button and cancelling both pass false.
 */
package com.solvelin.appsupport.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.solvelin.appsupport.components.ExtAlertDialog;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.runnables.Runnable2;

public class DialogConfirmWithCheckbox {

    // statics

    public static void show(Context ctx, CharSequence title, CharSequence message, CharSequence checkboxText, CharSequence positiveButtonText, CharSequence negativeButtonText, Runnable2<Boolean, Boolean> onConfirmListener) {
        AlertDialog.Builder bld = new ExtAlertDialog.Builder(ctx);
        bld.setTitle(title);
        bld.setMessage(message);
        final CheckBox _checkBox;
        // With a null checkboxText, no checkbox or custom view is added, and every callback
        // reports false for the checked value.
        if (checkboxText != null) {
            LinearLayout ll = new LinearLayout(ctx);
            int padding = AH.px(10);
            ll.setPadding(padding, padding, padding, padding);
            _checkBox = new CheckBox(ctx);
            _checkBox.setText(checkboxText);
            ll.addView(_checkBox);
            bld.setView(ll);
        } else {
            _checkBox = null;
        }
        bld.setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                // The ticked state is reported on every path, so a caller can act on the checkbox
                // even when the user declines or cancels.
                onConfirmListener.run(true, _checkBox != null && _checkBox.isChecked());
            }
        })
                .setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        onConfirmListener.run(false, _checkBox != null ? _checkBox.isChecked() : false);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface arg0) {
                        onConfirmListener.run(false, _checkBox != null && _checkBox.isChecked());
                    }
                });
        // Nothing is returned, so the listener is the only way to learn the result.
        AlertDialog dialog = bld.create();
        dialog.show();
    }
}
