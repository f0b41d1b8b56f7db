/*
 * Yes/no exit confirmation whose yes action is a Runnable the caller supplies through
 * setPositiveAction, while no cancels the dialog. Call setPositiveAction before showing the
 * dialog; the action is held only in this instance's field and is not put into the fragment
 * arguments. The title and message match DialogExitFragment.
 */
package com.zalvotec.BitmapEditor.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.zalvotec.BitmapEditor.R;

public class DialogExitConfirmationFragment extends DialogAbstractFragment {

	protected Runnable positiveAction;
	
	/**
	 * Returns this so the call can be chained right after construction.
	 */
	public DialogExitConfirmationFragment setPositiveAction(Runnable positiveAction) {
		this.positiveAction = positiveAction;
		return this;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// Alert dialog showing yes and no...
		AlertDialog.Builder restartDialog = new AlertDialog.Builder(beActivity);
		// Setting Dialog Title
		restartDialog.setIcon(android.R.drawable.ic_dialog_alert);
		restartDialog.setTitle(R.string.dialog_exit_app_title);

		// Setting Dialog Message
		restartDialog.setMessage(R.string.dialog_exit_app_message);
		restartDialog.setPositiveButton(R.string.button_text_yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// With no action set, yes only closes the dialog, since AlertDialog
						// dismisses itself on any button click.
						if (positiveAction != null)
							positiveAction.run();
					}
				});
		restartDialog.setNegativeButton(R.string.button_text_no,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		return restartDialog.create();
	}

}
