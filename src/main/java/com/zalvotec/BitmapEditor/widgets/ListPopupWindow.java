/*
 * Subclasses the appsupport ListPopupWindow and only passes the context through, without adding
 * behavior.
 */
package com.zalvotec.BitmapEditor.widgets;

import android.content.Context;

public class ListPopupWindow extends com.solvelin.appsupport.dialogs.ListPopupWindow {
	public ListPopupWindow(Context activity) {
		super(activity);
	}
}
