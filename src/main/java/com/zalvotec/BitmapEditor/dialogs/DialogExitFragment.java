/*
 * Yes/no dialog asking whether to leave the app. Yes calls exit on the activity's fragment and no
 * cancels the dialog; the action is fixed, unlike the caller-supplied one in
 * DialogExitConfirmationFragment.
 */
package com.zalvotec.BitmapEditor.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.zalvotec.BitmapEditor.R;

public class DialogExitFragment extends DialogAbstractFragment  {


	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// Alert dialog showing yes and no...
		AlertDialog.Builder exitDialog = new AlertDialog.Builder(beActivity);
		// Setting Dialog Title
		exitDialog.setIcon(android.R.drawable.ic_dialog_alert);
		exitDialog.setTitle(R.string.dialog_exit_app_title);

		// Setting Dialog Message
		exitDialog.setMessage(R.string.dialog_exit_app_message);
		exitDialog.setPositiveButton(R.string.button_text_yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						// Relies on beActivity, which DialogAbstractFragment.onCreate sets before
						// onCreateDialog runs.
						beActivity.frag.exit();
					}
				});
		exitDialog.setNegativeButton(R.string.button_text_no,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		return exitDialog.create();
	}

}
