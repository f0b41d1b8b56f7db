/*
 * Adapts DialogConfirmWithCheckbox to a one-answer callback. The short overload uses the
 * platform's yes and no labels, and the long one passes its own labels through.
 */
package com.solvelin.appsupport.dialogs;

import android.app.Activity;

import com.solvelin.appsupport.runnables.Runnable1;
import com.solvelin.appsupport.runnables.Runnable2;

/**
 * A yes/no question: DialogConfirmWithCheckbox without the checkbox. The listener gets true for
 * yes, false for no or cancel.
 */
public class DialogConfirm {

	public static void show(Activity activity, String title, String message, Runnable1<Boolean> onConfirmListener) {
		show(activity, title, message, activity.getString(android.R.string.yes), activity.getString(android.R.string.no), onConfirmListener);
	}

	public static void show(Activity activity, String title, String message, String yesText, String noText, final Runnable1<Boolean> onConfirmListener) {
		// The checkbox text is null and the checkbox value is dropped. onConfirmListener is called
		// without a null check.
		DialogConfirmWithCheckbox.show(activity, title, message, null, yesText, noText, new Runnable2<Boolean, Boolean>() {
			public void run(Boolean confirmed, Boolean checked) {
				onConfirmListener.run(confirmed);
			}
		});
	}
}
