/*
 * Shows a dimmed overlay with a spinner and a message while jobs run. run() may be called from
 * several worker threads at once. A shared counter tracks running jobs, each job posts its own
 * show and hide to the UI thread, and the overlay hides only once the counter is back to zero.
 */
package com.solvelin.TextureEditor.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

/**
 * Overlay of a tab shown while a long job runs on the document: a progress wheel and a message.
 * It takes the touches meant for the document meanwhile.
 */
public class BlockingStatusView extends LinearLayout {

	private final TextView messageView;
	/**
	 * Number of jobs inside run(). It is volatile so that isBlocked sees updates from other
	 * threads, while the changes themselves go under the lock because ++ and -- are not atomic.
	 */
	private volatile int running;

	public BlockingStatusView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);
		setBackgroundColor(0x88000000);
		// Being clickable, the overlay consumes touches, so the views below it get none while it
		// is visible.
		setClickable(true);
		setVisibility(GONE);
		addView(new ProgressBar(context));
		messageView = new TextView(context);
		messageView.setTextColor(0xFFFFFFFF);
		messageView.setGravity(Gravity.CENTER);
		addView(messageView);
	}

	public boolean isBlocked() {
		return running > 0;
	}

	/** Runs the job on this thread with the overlay showing */
	@WorkerThread
	public void run(@NonNull final String message, @NonNull Runnable runnable) {
		synchronized (this) {
			running++;
		}
		post(new Runnable() {
			public void run() {
				messageView.setText(message);
				setVisibility(VISIBLE);
			}
		});
		try {
			runnable.run();
		} finally {
			// Inside finally, the count drops even when the job throws, so a failed job never
			// leaves the overlay counted as running.
			synchronized (this) {
				running--;
			}
			post(new Runnable() {
				public void run() {
					// Rechecked on the UI thread: if another job started in the meantime, the
					// overlay stays up for it.
					if (!isBlocked())
						setVisibility(GONE);
				}
			});
		}
	}
}
