/*
 * Hosts a dialog built by the activity's BEFragment, chosen by an int id that is stored in the
 * arguments with a title. newInstance stores both. onCreateDialog asks the fragment for the dialog
 * every time it is recreated; if it gets none, it falls back to a plain titled dialog that is
 * dismissed straight away.
 */
package com.zalvotec.BitmapEditor;

import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/**
 * Shows a dialog of the editor fragment (BEFragment.onCreateDialog(id)) as a dialog fragment, so
 * it is kept over configuration changes.
 */
public class BEDialogFragment extends DialogFragment {

	public static BEDialogFragment newInstance(int id, String title) {
		BEDialogFragment frag = new BEDialogFragment();
		Bundle args = new Bundle();
		// Arguments survive recreation, so the id and title are read back from them and not kept
		// in fields.
		args.putInt("id", id);
		args.putString("title", title);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The host activity must be a BEActivity; its frag field may be null, and then the
		// fallback below is used.
		BEFragment frag = (BEFragment) ((BEActivity<?, ?, ?>) getActivity()).frag;
		Dialog dialog = frag != null ? frag.onCreateDialog(getArguments().getInt("id")) : null;
		if (dialog != null)
			return dialog;
		// Nothing to show (the data it needs is gone): an empty dialog under the title, closed at once.
		dismissAllowingStateLoss();
		dialog = super.onCreateDialog(savedInstanceState);
		dialog.setTitle(getArguments().getString("title"));
		return dialog;
	}
}
