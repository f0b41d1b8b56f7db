/*
 * Sets up the AndroidX list popup used by the list menus as modal when it is built.
 */
package com.solvelin.appsupport.dialogs;

import android.content.Context;

/**
 * The list popup of the list menus: modal, so it takes the touches and closes on one outside.
 */
public class ListPopupWindow extends androidx.appcompat.widget.ListPopupWindow {

	public ListPopupWindow(Context context) {
		super(context);
		setModal(true);
	}
}
