/*
 * Shows an alert with a warning icon, a message and an OK button. The message travels in the
 * fragment's argument Bundle, so it is still there when the system recreates the fragment.
 */
package com.solvelin.TextureEditor.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.solvelin.TextureEditor.R;

/**
 * Shows a warning message with an OK button.
 */
public class DialogWarningFragment extends DialogFragment {

	private static final String ARG_MESSAGE = "message";

	@NonNull
	public static DialogWarningFragment newInstance(String message) {
		// Use this factory: a fragment made with the plain constructor has no arguments, and
		// requireArguments would throw in onCreateDialog.
		DialogWarningFragment f = new DialogWarningFragment();
		Bundle args = new Bundle();
		args.putString(ARG_MESSAGE, message);
		f.setArguments(args);
		return f;
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(requireArguments().getString(ARG_MESSAGE))
				.setPositiveButton(R.string.t_Ok, null)
				.create();
	}
}
