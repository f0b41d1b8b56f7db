/*
 * Builds a dim, full-window wait dialog with an optional centered spinner. Whether back closes it
 * is set when it is built and can be allowed later through setCanClose, which runs the given
 * onCancel.
 */
package com.zalvotec.ads;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Full-window dialog shown while an ad loads. It can be closed by the user only when made
 * cancelable, or after setCanClose().
 */
public class LoadingDialog extends Dialog
	{
	/**
	 * @param showSpinner show a spinning progress in the middle
	 * @param onCancel    runs when the user closes it
	 */
	public LoadingDialog(Activity activity, int theme, boolean showSpinner, boolean cancelable, final Runnable onCancel)
		{
		super(activity, theme);
		FrameLayout content = new FrameLayout(activity);
		if (showSpinner)
			content.addView(new ProgressBar(activity), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		setContentView(content);
		if (getWindow() != null)
			getWindow().setBackgroundDrawable(new ColorDrawable(Color.argb(0xc0, 0, 0, 0)));
		setCancelable(cancelable);
		// Touching outside never closes it, even after setCanClose, so only a cancel such as back
		// can end it.
		setCanceledOnTouchOutside(false);
		setOnCancelListener(new DialogInterface.OnCancelListener()
		{
		@Override
		public void onCancel(DialogInterface dialog)
			{
			// onCancel may be null, in which case the dialog just closes.
			if (onCancel != null)
				onCancel.run();
			}
		});
		}

	public void setCanClose()
		{
		setCancelable(true);
		}
	}
