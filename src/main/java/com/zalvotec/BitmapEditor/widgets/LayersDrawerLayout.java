/*
 * Decides on each ACTION_DOWN whether the gesture is the drawer layout's. If a drawer is open and
 * the touch starts outside it, passTouch is set and both interception and its own touch handling
 * return false for the whole gesture, so the events stay with the child views. The transparent
 * scrim keeps the content visible behind an open drawer.
 */
package com.zalvotec.BitmapEditor.widgets;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

/**
 * The drawer of the layers list, beside the canvas. An open layers drawer leaves the canvas
 * usable: no scrim, and a touch that starts outside the drawer goes to the canvas instead of
 * closing the drawer.
 */
public class LayersDrawerLayout extends DrawerLayout {

	private boolean passTouch;

	public LayersDrawerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScrimColor(Color.TRANSPARENT);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN)
			passTouch = _isOutsideOpenDrawer(ev.getX());
		return !passTouch && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return !passTouch && super.onTouchEvent(ev);
	}

	private boolean _isOutsideOpenDrawer(float x) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Only children with a non-zero gravity count as drawers; the first open one decides,
			// and with none open the touch is handled normally.
			if (((LayoutParams) child.getLayoutParams()).gravity != 0 && isDrawerOpen(child))
				return x < child.getLeft() || x >= child.getRight();
		}
		return false;
	}
}
