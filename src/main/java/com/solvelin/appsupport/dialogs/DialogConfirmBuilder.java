/*
 * Builds a non-cancelable AlertDialog whose button clicks go to an overridable onButtonClick.
 * Subclasses set the labels with buttons() before calling show(). show() first registers the
 * buttons with null listeners, then, after the dialog is shown, puts its own listener on each
 * button view. A listener set on the button view replaces the dialog's default handler, which
 * would always dismiss, so the dialog closes only when onButtonClick returns false.
 */
package com.solvelin.appsupport.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.solvelin.appsupport.components.ExtAlertDialog;

/**
 * A message with up to three buttons (the first is the positive one, then the negative, then the
 * neutral). A click calls onButtonClick with the button's label; the dialog stays open if that
 * returns true. It is not cancelable: one of the buttons answers it.
 */
public class DialogConfirmBuilder {

	/**
	 * The index of a label chooses its slot: labels[0] is the positive button, labels[1] the
	 * negative one and labels[2] the neutral one.
	 */
	private static final int[] WHICH = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL};

	protected final Activity activity;
	protected final String title;
	protected final CharSequence message;
	protected String[] labels = new String[0];

	public DialogConfirmBuilder(Activity activity, String title, CharSequence message) {
		this.activity = activity;
		this.title = title;
		this.message = message;
	}

	/**
	 * More than three labels throw IllegalArgumentException. Without a call, the dialog has no
	 * buttons.
	 */
	protected void buttons(String... labels) {
		if (labels.length > WHICH.length)
			throw new IllegalArgumentException("at most " + WHICH.length + " buttons");
		this.labels = labels;
	}

	/** true keeps the dialog open */
	public boolean onButtonClick(CharSequence label) {
		return false;
	}

	public void show() {
		AlertDialog.Builder bld = new ExtAlertDialog.Builder(activity).setTitle(title).setMessage(message).setCancelable(false);
		for (int i = 0; i < labels.length; i++) {
			if (WHICH[i] == DialogInterface.BUTTON_POSITIVE)
				bld.setPositiveButton(labels[i], null);
			else if (WHICH[i] == DialogInterface.BUTTON_NEGATIVE)
				bld.setNegativeButton(labels[i], null);
			else
				bld.setNeutralButton(labels[i], null);
		}
		final AlertDialog dialog = bld.create();
		dialog.show();
		// Must come after dialog.show(), because getButton only returns the buttons once the
		// dialog is shown.
		for (int i = 0; i < labels.length; i++) {
			// A final copy for each button, so every listener reports its own label.
			final String label = labels[i];
			dialog.getButton(WHICH[i]).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (!onButtonClick(label))
						dialog.dismiss();
				}
			});
		}
	}
}
