/*
 * Keeps its checked flag in step with the MenuItem's checked state and icon. setChecked updates
 * all three. onClick flips the flag, runs the inherited click path, then follows any change the
 * listener made to the item.
 */
package com.solvelin.appsupport.components.menu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;

/**
 * An item that toggles: a click flips its checked state before the listener runs, so the listener
 * reads the new state from item.isChecked(). In the toolbar it shows iconOn or iconOff (one icon:
 * dimmed when off), in a sub-menu a check box.
 */
public class CheckMenu extends ButtonMenu {

	protected boolean checked;
	/**
	 * Equal to iconRes when one icon serves both states; that equality is what makes
	 * getMenuItemIcon dim it.
	 */
	protected int iconOffRes;

	public CheckMenu(String title, int iconRes, boolean checked, MenuItem.OnMenuItemClickListener listener) {
		this(title, iconRes, iconRes, checked, listener, null);
	}

	public CheckMenu(String title, int iconRes, boolean checked, MenuItem.OnMenuItemClickListener listener, OnMenuItemCreatedListener createdListener) {
		this(title, iconRes, iconRes, checked, listener, createdListener);
	}

	public CheckMenu(String title, int iconOnRes, int iconOffRes, boolean checked, MenuItem.OnMenuItemClickListener listener, OnMenuItemCreatedListener createdListener) {
		super(title, iconOnRes, listener, createdListener);
		this.iconOffRes = iconOffRes;
		this.checked = checked;
	}

	/**
	 * The context argument is used to build the icon. State set before attach is applied to the
	 * item in createMenuItem.
	 */
	public void setChecked(Context c, boolean checked) {
		this.checked = checked;
		if (menuItem != null) {
			menuItem.setChecked(checked);
			menuItem.setIcon(getMenuItemIcon(c));
		}
	}

	@Override
	protected Drawable getMenuItemIcon(Context c) {
		Drawable d = getMenuItemIcon(c, checked ? iconRes : iconOffRes, tint, getTintAttr());
		if (d != null && !checked && iconOffRes == iconRes) {
			// mutate() keeps the alpha change from reaching other drawables loaded from the same
			// resource.
			d = d.mutate();
			d.setAlpha(0x60);
		}
		return d;
	}

	@Override
	protected MenuItem createMenuItem(Menu menu) {
		MenuItem mi = super.createMenuItem(menu);
		// Checkable is what lets a sub-menu show the item with a check box.
		mi.setCheckable(true).setChecked(checked);
		return mi;
	}

	@Override
	protected boolean onClick(MenuItem item) {
		// Flipped before the listener runs, so item.isChecked() already holds the new state.
		setChecked(context, !checked);
		boolean handled = super.onClick(item);
		// the listener may have set the state itself
		if (item.isChecked() != checked)
			setChecked(context, item.isChecked());
		return handled;
	}
}
