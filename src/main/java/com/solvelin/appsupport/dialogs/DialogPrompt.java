package com.solvelin.appsupport.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.components.ExtAlertDialog;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.MH;
import com.solvelin.appsupport.runnables.Function1;

/**
 * Text input prompts. Every overload funnels into the full show().
 */
public class DialogPrompt {

    // statics

    /**
     * @param context           - An activity to create and bind the dialog to.
     * @param title             - Set the title displayed in the AlertDialog
     * @param decimalNumber     - Use a decimal number input field (vs. default input type)
     * @param onConfirmFunc     - Set the function listener. Injected string is the text data input into the field.
     *                          For a null or empty value, you may decide to close the dialog or keep it open. Likewise, you will use the return true/false
     *                          to trigger a response to close/keep open the dialog.
     */
    @SuppressWarnings("unchecked")
    public static void show(Activity context, final String title, String value, boolean decimalNumber, final Function1<Boolean, String> onConfirmFunc) {
        // The cast selects the Context overload instead of calling itself.
        DialogPrompt.show((Context) context, title, value, decimalNumber, onConfirmFunc);

    }

    /**
     * @param context           - An activity to create and bind the dialog to.
     * @param title             - Set the title displayed in the AlertDialog
     * @param decimalNumber     - Use a decimal number input field (vs. default input type)
     * @param onConfirmFunc     - Set the function listener. Injected string is the text data input into the field.
     *                          For a null or empty value, you may decide to close the dialog or keep it open. Likewise, you will use the return true/false
     *                          to trigger a response to close/keep open the dialog.
     */
    @SuppressWarnings("unchecked")
    public static void show(Context context, final String title, String value, boolean decimalNumber, final Function1<Boolean, String> onConfirmFunc) {
        // False maps to 0, which the full show() treats as "keep the layout's input type".
        DialogPrompt.show(context, title, value, decimalNumber ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL : 0, onConfirmFunc);
    }

    /**
     * @param context           - An activity to create and bind the dialog to.
     * @param title             - Set the title displayed in the AlertDialog
     * @param inputType         - InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
     * @param onConfirmFunc     - Set the function listener. Injected string is the text data input into the field.
     *                          For a null or empty value, you may decide to close the dialog or keep it open. Likewise, you will use the return true/false
     *                          to trigger a response to close/keep open the dialog.
     */
    @SuppressWarnings("unchecked")
    public static void show(Context context, final String title, String value, int inputType, final Function1<Boolean, String> onConfirmFunc) {
        // No hint, top or bottom text, or cancel listener. The buttons use t_Ok and t_Cancel.
        DialogPrompt.show(context, title, null, value, inputType, null, null, context.getString(R.string.t_Ok), context.getString(R.string.t_Cancel), onConfirmFunc, null);
    }

    /**
     * @param context           - An activity to create and bind the dialog to.
     * @param title             - Set the title displayed in the AlertDialog
     * @param hint              - Set the input field hint
     * @param inputType         - InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
     * @param onConfirmFunc     - Set the function listener. Injected string is the text data input into the field.
     *                          For a null or empty value, you may decide to close the dialog or keep it open. Likewise, you will use the return true/false
     *                          to trigger a response to close/keep open the dialog.
     */
    @SuppressWarnings("unchecked")
    public static void show(Context context, final String title, String hint, String value, int inputType, final Function1<Boolean, String> onConfirmFunc) {
        DialogPrompt.show(context, title, hint, value, inputType, null, null, context.getString(R.string.t_Ok), context.getString(R.string.t_Cancel), onConfirmFunc, null);
    }

    /**
     * @param context           - An activity to create and bind the dialog to.
     * @param hint              - Set the input field hint
     * @param title             - Set the title displayed in the AlertDialog
     * @param inputType         - InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
     * @param topText           - Add a non-editable text field on top of the editable field.
     * @param bottomText        - Add a non-editable text field on bottom on the editable field
     * @param positiveText      - String to use for the "OK" button
     * @param negativeText      - String to use for the "Cancel" button
     * @param onConfirmFunc     - Set the function listener. Injected string is the text data input into the field.
     *                          For a null or empty value, you may decide to close the dialog or keep it open. Likewise, you will use the return true/false
     *                          to trigger a response to close/keep open the dialog.
     */
    @SuppressWarnings({"unchecked", "ConstantConditions"})
    public static void show(Context context, final String title, String hint, String value, int inputType, String topText, String bottomText, String positiveText, String negativeText, final Function1<Boolean, String> onConfirmFunc, final Runnable onCancelListener) {

        // Required. The check fails with an Error before any view is built.
        if (onConfirmFunc == null) {
            throw new Error("onConfirmFunc=" + onConfirmFunc);
        }

        final AlertDialog.Builder alert = new ExtAlertDialog.Builder(context);

        LayoutInflater inflater = LayoutInflater.from(context);
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.dialog_input, null);
        final EditText valueEditText = (EditText) layout.findViewById(R.id.input_value);

        alert.setTitle(title);
        if (value != null) {
            valueEditText.setText(value);
        }
        if (hint != null) {
            valueEditText.setHint(hint);
        }
        // Only positive values are applied. Zero keeps whatever input type R.layout.dialog_input
        // defines.
        if (inputType > 0) {
            valueEditText.setInputType(inputType);
            // With the multi-line flag, single-line mode is also cleared explicitly on the field.
            if (MH.containsBit(inputType, InputType.TYPE_TEXT_FLAG_MULTI_LINE)) {
                valueEditText.setSingleLine(false);
            }
        }
        int horizontalPadding = AH.px(8);
        int verticalPadding = AH.px(4);
        if (topText != null) {
            TextView tv = new TextView(context);
            tv.setText(topText);
            tv.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
            // Index 0 places the top text above the input field. The bottom text is appended after
            // it.
            layout.addView(tv, 0);
        }
        if (bottomText != null) {
            TextView tv = new TextView(context);
            tv.setText(bottomText);
            tv.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
            layout.addView(tv);
        }

        alert.setView(layout);
        // A null listener stops the click from auto-dismissing. The real handler is set after
        // show().
        alert.setPositiveButton(positiveText, null);
        // The negative button runs onCancelListener and the dialog then dismisses. This is a
        // dismiss, not a cancel, so the cancel listener below does not fire a second time.
        alert.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (onCancelListener != null) {
                    onCancelListener.run();
                }
            }
        });

        // Back or outside cancel also runs onCancelListener. Without a listener, no cancel
        // callback is registered.
        if (onCancelListener != null) {
            alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (onCancelListener != null) {
                        onCancelListener.run();
                    }
                }
            });
        }
        final AlertDialog dialog = alert.create();
        // Asks for the soft keyboard to be shown when the dialog opens. It is set after create(),
        // so getWindow() is available, and before show().
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();

        // set after show() so the dialog stays open when the confirm function returns false
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The value is passed trimmed. It may be an empty string, but never null.
                String value = valueEditText.getText().toString().trim();
                final Boolean dismiss = onConfirmFunc.run(value);
                // A null return is treated like true and closes the dialog. Only an explicit false
                // keeps it open.
                if (dismiss == null || dismiss) {
                    dialog.dismiss();
                }
            }
        });
    }
}
