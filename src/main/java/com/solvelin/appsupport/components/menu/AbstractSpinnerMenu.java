/*
 * Keeps four parallel lists, one entry per choice; add fills them together and they are always
 * read by the same index. createMenuItem turns them into a single-choice checkable sub-menu.
 * select updates the value, the item icon and the check mark, then calls the listener. The item's
 * own icon follows the selected choice's icon and falls back to iconRes.
 */
package com.solvelin.appsupport.components.menu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import java.util.ArrayList;

/**
 * A choice of one value among several: its sub-menu lists the choices, a pick selects it, shows
 * its icon and calls the listener with its position and value.
 */
public class AbstractSpinnerMenu<T> extends ButtonMenu {

	public interface OnItemSelectedListener<T> {
		void onItemSelected(int position, T value);
	}

	protected final ArrayList<String> titles = new ArrayList<>();
	protected final ArrayList<T> values = new ArrayList<>();
	/**
	 * ids and icons share indexes with titles and values; an icon of 0 means none.
	 */
	protected final ArrayList<Integer> ids = new ArrayList<>(), icons = new ArrayList<>();
	/**
	 * May hold a value that was never added. indexOf then gives -1, so no choice is checked and
	 * the icon falls back to iconRes.
	 */
	protected T selectedValue;
	protected OnItemSelectedListener<T> onItemSelectedListener;

	public AbstractSpinnerMenu(String title, T defaultValue) {
		this(title, 0, defaultValue);
	}

	/** iconRes: shown while the selected choice has no icon */
	public AbstractSpinnerMenu(String title, int iconRes, T defaultValue) {
		super(title, iconRes, null, null);
		selectedValue = defaultValue;
	}

	public AbstractSpinnerMenu<T> add(String title, T value, int iconRes) {
		return add(title, value, 0, iconRes);
	}

	/** id: the menu item id of the choice (0: a new one) */
	public AbstractSpinnerMenu<T> add(String title, T value, int id, int iconRes) {
		titles.add(title);
		values.add(value);
		// An id of 0 asks for a generated id, so choices added without ids never share one.
		ids.add(id != 0 ? id : View.generateViewId());
		icons.add(iconRes);
		return this;
	}

	public AbstractSpinnerMenu<T> setOnItemSelectedListener(OnItemSelectedListener<T> listener) {
		onItemSelectedListener = listener;
		return this;
	}

	@Override
	protected Drawable getMenuItemIcon(Context c) {
		// indexOf compares with equals and finds the first match, so duplicate values resolve to
		// the first choice.
		int i = values.indexOf(selectedValue);
		// For example, a selected choice at index 2 with icon 0 shows iconRes; with a nonzero icon
		// it shows that icon.
		return getMenuItemIcon(c, i >= 0 && icons.get(i) != 0 ? icons.get(i) : iconRes, tint, getTintAttr());
	}

	@Override
	protected MenuItem createMenuItem(Menu menu) {
		android.view.SubMenu sm = menu.addSubMenu(Menu.NONE, itemId, Menu.NONE, getTitle());
		sm.getItem().setIcon(getMenuItemIcon(context));
		for (int i = 0; i < values.size(); i++) {
			final int position = i;
			// Choices go in group itemId, ordered by position. setGroupCheckable therefore covers
			// only them, and sub-menu index equals position.
			MenuItem mi = sm.add(itemId, ids.get(i), i, titles.get(i));
			if (icons.get(i) != 0)
				mi.setIcon(getMenuItemIcon(context, icons.get(i), tint, getTintAttr()));
			mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem item) {
					select(position);
					return true;
				}
			});
		}
		// An exclusive group, so checking one choice unchecks the others; select relies on this.
		sm.setGroupCheckable(itemId, true, true);
		int selected = values.indexOf(selectedValue);
		if (selected >= 0)
			sm.getItem(selected).setChecked(true);
		return sm.getItem();
	}

	protected void select(int position) {
		// position comes from the click listener, so it is always a valid index into values.
		selectedValue = values.get(position);
		if (menuItem != null) {
			menuItem.setIcon(getMenuItemIcon(context));
			// getItem(position) finds the right choice because choices were added in position
			// order.
			menuItem.getSubMenu().getItem(position).setChecked(true);
		}
		// The listener runs after the menu shows the new choice, even when the same choice is
		// picked again.
		if (onItemSelectedListener != null)
			onItemSelectedListener.onItemSelected(position, selectedValue);
	}
}
