/*
 * Base dialog fragment that, when its host activity is a BEActivity, keeps a typed reference to
 * that activity and applies the app's theme resource to the dialog. Subclasses build their dialogs
 * on this reference in onCreateDialog, which the framework calls after onCreate has set it.
 */
package com.zalvotec.BitmapEditor.dialogs;

import android.os.Bundle;
import androidx.fragment.app.DialogFragment;

import com.solvelin.appsupport.activity.ContentBaseActivity;
import com.zalvotec.BitmapEditor.BEActivity;
import com.zalvotec.BitmapEditor.BEDrawerFragment;
import com.zalvotec.BitmapEditor.BEFragment;
import com.zalvotec.BitmapEditor.BEState;

public class DialogAbstractFragment extends DialogFragment {

	/**
	 * Stays null when the host activity is not a BEActivity, because onCreate only assigns it
	 * after the instanceof check.
	 */
	BEActivity<BEFragment, BEDrawerFragment<ContentBaseActivity<?, ?, ?, ?>>, BEState> beActivity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getActivity() instanceof BEActivity) {
			this.beActivity = (BEActivity<BEFragment, BEDrawerFragment<ContentBaseActivity<?, ?, ?, ?>>, BEState>) getActivity();
			setStyle(STYLE_NORMAL, beActivity.app.settThemeResid);
		}
	}

	@Override
	public void onDestroyView() {
		// For a retained dialog, the dismiss listener and message are cleared before the view goes
		// away, so tearing down the view on a configuration change does not report a dismissal
		// back to the retained fragment.
		if (getDialog() != null && getRetainInstance()) {
			getDialog().setOnDismissListener(null);
			getDialog().setDismissMessage(null);
		}
		super.onDestroyView();
	}

	/**
	 * Shortcut that resolves a string resource id through this fragment's Resources.
	 */
	protected String t(int resId) {
		return getResources().getString(resId);
	}
}
