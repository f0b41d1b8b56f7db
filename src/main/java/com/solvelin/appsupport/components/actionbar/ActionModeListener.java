/*
 * Subclasses supply the menu callbacks of ActionMode.Callback. This class holds the open mode and
 * the start, done and close listeners that ActionModeCompat runs. It turns the destroy callback
 * into a close report through ActionModeCompat._onDestroyed.
 */
package com.solvelin.appsupport.components.actionbar;

import android.graphics.drawable.Drawable;
import android.view.ActionMode;

import com.solvelin.appsupport.runnables.Runnable2;

/**
 * The callback of one action mode run through an ActionModeCompat, with listeners for its start,
 * its done (apply) and its close.
 */
public abstract class ActionModeListener implements ActionMode.Callback {

	protected final ActionModeCompat actionModeCompat;
	protected final String name;
	/** the open mode, or null */
	public ActionMode actionMode;
	/** the icon of the close button of the mode; null keeps the theme's */
	public Drawable closeButtonIconDrawable;
	/**
	 * Package-private so ActionModeCompat can run them; each may be null.
	 */
	Runnable onStarted, onDone;
	/** (the listener whose mode replaced this one or null, closed by the user) */
	Runnable2<ActionModeListener, Boolean> onClosed;

	public ActionModeListener(ActionModeCompat actionModeCompat, String name) {
		this.actionModeCompat = actionModeCompat;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setOnStartedActionModeListener(Runnable listener) {
		onStarted = listener;
	}

	public void setOnDoneActionModeListener(Runnable listener) {
		onDone = listener;
	}

	public void setOnClosedActionModeListener(Runnable2<ActionModeListener, Boolean> listener) {
		onClosed = listener;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		// a mode already reported closed can be finished again when a new mode starts from its close
		if (mode != actionMode)
			return;
		// Cleared before the report, so the listener already reads as closed while onClosed runs.
		actionMode = null;
		actionModeCompat._onDestroyed(this);
	}
}
