/*
 * Sets a view's background drawable by calling View.setBackground directly.
 */
package com.solvelin.appsupport.helper;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Widget helper.
 */
public final class WH {

	private WH() {
	}

	public static void setBackground(View view, Drawable drawable) {
		view.setBackground(drawable);
	}
}
