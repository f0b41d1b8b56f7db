/*
 * Callback that passes a new selection rectangle to its implementers.
 */
package com.zalvotec.BitmapEditor;

import android.graphics.Rect;

public interface SelectionListener {
	public void onSelectionChanged(Rect newRect);
}
