/*
 * Tracks the listener of the single open action mode. Every close passes through _onDestroyed,
 * which reports it to the listener's onClosed at most once. Two flags, set around the finish()
 * calls, tell _onDestroyed why a mode is ending. replacing suppresses the report because
 * startActionMode has already sent it with the new listener. closingByCode marks the close as not
 * coming from the user. The flags only take effect when finish() reaches _onDestroyed before it
 * returns.
 */
package com.solvelin.appsupport.components.actionbar;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

/**
 * Runs one action mode at a time on the activity. Starting another mode closes the open one, whose
 * close listener then hears which listener replaced it.
 */
public class ActionModeCompat {

	protected final Activity activity;
	protected ActionModeListener actionModeListener;
	/** set while a mode is finished by code, so its close is not taken for the user's */
	private boolean closingByCode;
	/** set while a mode is finished to be replaced; its close was reported already */
	private ActionModeListener replacing;

	public ActionModeCompat(Activity activity) {
		this.activity = activity;
	}

	/** the listener of the open mode, or null */
	public ActionModeListener getActionModeListener() {
		return actionModeListener;
	}

	public boolean isActionModeOpened() {
		// Open means there is a current listener and a destroy has not yet cleared its mode
		// object.
		return actionModeListener != null && actionModeListener.actionMode != null;
	}

	/**
	 * Opens the listener's mode. If it is open already, its menu is prepared again, or with
	 * treatAsNewState the mode is made anew. Another open mode is closed first (fromUser is
	 * reported to its close listener).
	 */
	public void startActionMode(ActionModeListener listener, boolean treatAsNewState, boolean fromUser) {
		ActionModeListener prev = actionModeListener;
		// Restarting the same listener never sends onClosed. invalidate() prepares its menu again;
		// treatAsNewState finishes the mode and starts a fresh one.
		if (prev == listener && listener.actionMode != null) {
			if (!treatAsNewState) {
				listener.actionMode.invalidate();
				return;
			}
			// Finished as a replacement, so _onDestroyed neither clears actionModeListener nor
			// reports a close.
			_finishReplaced(listener);
		} else if (prev != null) {
			_finishReplaced(prev);
			if (prev.onClosed != null)
				prev.onClosed.run(listener, fromUser);
		}
		// Set before the new mode starts, so a destroy for this listener is matched as the current
		// one.
		actionModeListener = listener;
		// Activity.startActionMode returns null when no mode starts. The listener then stays
		// current, but isActionModeOpened is false.
		listener.actionMode = activity.startActionMode(listener);
		if (listener.actionMode != null && listener.closeButtonIconDrawable != null) {
			// The close button is found by the AppCompat id, and its image is replaced only when
			// it is an ImageView.
			View close = activity.findViewById(androidx.appcompat.R.id.action_mode_close_button);
			if (close instanceof ImageView)
				((ImageView) close).setImageDrawable(listener.closeButtonIconDrawable);
		}
		if (listener.onStarted != null)
			listener.onStarted.run();
	}

	/** closes the open mode (not from the user) */
	public void closeActionMode() {
		ActionModeListener l = actionModeListener;
		if (l == null)
			return;
		// Makes _onDestroyed report fromUser as false.
		closingByCode = true;
		try {
			if (l.actionMode != null)
				l.actionMode.finish();
			// a mode lost with the old window has no destroy call: report the close here
			if (actionModeListener == l)
				_onDestroyed(l);
		} finally {
			closingByCode = false;
		}
	}

	/** runs the done listener of the open mode (its apply button) */
	public void triggerOnDoneEvents() {
		if (actionModeListener != null && actionModeListener.onDone != null)
			actionModeListener.onDone.run();
	}

	private void _finishReplaced(ActionModeListener l) {
		if (l.actionMode == null)
			return;
		replacing = l;
		try {
			l.actionMode.finish();
		} finally {
			replacing = null;
		}
	}

	/**
	 * Reached from onDestroyActionMode and from closeActionMode. It clears the mode, then returns
	 * without a report when the listener is being replaced or is no longer current. Otherwise it
	 * drops the current listener and reports a close with no replacer.
	 */
	void _onDestroyed(ActionModeListener l) {
		l.actionMode = null;
		if (l == replacing || l != actionModeListener)
			return;
		actionModeListener = null;
		// fromUser is true for any close that closeActionMode did not start.
		if (l.onClosed != null)
			l.onClosed.run(null, !closingByCode);
	}
}
