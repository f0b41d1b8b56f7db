/*
 * Yes/no confirmation for closing the active document. Yes calls closeActiveDoc on the activity's
 * fragment, and no cancels the dialog.
 */
package com.zalvotec.BitmapEditor.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.zalvotec.BitmapEditor.R;

public class DialogCloseFragment extends DialogAbstractFragment {

	/**
	 * Builds on beActivity, which the base class assigns only when the host is a BEActivity, so
	 * this dialog needs such a host.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// Alert dialog showing yes and no...
		AlertDialog.Builder closeDialog = new AlertDialog.Builder(beActivity);
		// Setting Dialog Title
		closeDialog.setIcon(android.R.drawable.ic_dialog_alert);
		closeDialog.setTitle(R.string.dialog_close_doc_title);

		// Setting Dialog Message
		closeDialog.setMessage(R.string.dialog_close_doc_message);
		closeDialog.setPositiveButton(R.string.button_text_yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						// Closing runs through the activity's fragment, and AlertDialog's button
						// handling dismisses the dialog itself after the click.
						beActivity.frag.closeActiveDoc();
					}
				});
		closeDialog.setNegativeButton(R.string.button_text_no,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		return closeDialog.create();
	}

}
