/*
 * A non-instantiable holder for one helper that shows a dialog explaining that a file cannot be
 * written to the chosen storage.
 */
package com.solvelin.appsupport.compat;

import android.app.Activity;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.components.ExtAlertDialog;

/**
 * Media file writing on storages the app may not write to (secondary storage since Android 4.4).
 */
public final class MediaFile {

	private MediaFile() {
	}

	/** tells the user (on the UI thread) that the file cannot be written to that storage */
	public static void showWriteLimitationDialog(final Activity activity) {
		// Posted to the UI thread so that worker threads can call it.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Skips the dialog when the activity is finishing, since its window is going away.
				if (activity.isFinishing())
					return;
				new ExtAlertDialog.Builder(activity)
						.setTitle(R.string.t_write_limitation_title)
						.setMessage(R.string.t_write_limitation_message)
						.setPositiveButton(R.string.t_Ok, null)
						.show();
			}
		});
	}
}
