/*
 * Offers key-up and long-press events to the content fragment and falls back to the default
 * activity handling when the fragment is absent or returns false.
 */
package com.solvelin.appsupport.activity;

import android.view.KeyEvent;

/**
 * A ContentBaseActivity whose content fragment holds document tabs; it passes key events to the
 * fragment first.
 */
public abstract class TabbedContentBaseActivity<
		APP extends BaseApplication,
		F extends TabbedBaseContentFragment<?, ?, ?>,
		DF extends BaseDrawerFragment<?>,
		AS extends BaseActivityState>
		extends ContentBaseActivity<APP, F, DF, AS> {

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// && binds tighter than ||, so super runs exactly when frag is null or returns false.
		return frag != null && frag.onKeyUp(keyCode, event) || super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		return frag != null && frag.onKeyLongPress(keyCode, event) || super.onKeyLongPress(keyCode, event);
	}
}
