/*
 * Each click builds a new list popup anchored on the item's toolbar view. It asks the listener for
 * an adapter for that popup, then shows it.
 */
package com.solvelin.appsupport.components.menu;

import android.app.Activity;
import android.view.MenuItem;
import android.widget.ArrayAdapter;

import com.solvelin.appsupport.dialogs.ListPopupWindow;

/**
 * An item that opens a list popup; the listener makes the list's adapter for each opening.
 */
public class ListMenu extends ButtonMenu {

	public interface OnCreateListListener {
		ArrayAdapter<?> getAdapter(ListPopupWindow popup);
	}

	protected OnCreateListListener onListCreateListener;

	public ListMenu(String title, int iconRes, OnCreateListListener onCreateListListener, OnMenuItemCreatedListener onMenuItemCreatedListener) {
		super(title, iconRes, null, onMenuItemCreatedListener);
		onListCreateListener = onCreateListListener;
	}

	/**
	 * Sets context and toolbar now so onClick and getAnchor work before attach; attach replaces
	 * both.
	 */
	public ListMenu(Activity activity, MenuToolbar toolbar, String title, int iconRes, OnCreateListListener onCreateListListener, OnMenuItemCreatedListener onMenuItemCreatedListener) {
		this(title, iconRes, onCreateListListener, onMenuItemCreatedListener);
		context = activity;
		this.toolbar = toolbar;
	}

	@Override
	protected boolean onClick(MenuItem item) {
		ListPopupWindow popup = new ListPopupWindow(context);
		popup.setAnchorView(getAnchor());
		// The listener is called without a null check, so one must be set before any click.
		popup.setAdapter(onListCreateListener.getAdapter(popup));
		popup.show();
		return true;
	}
}
