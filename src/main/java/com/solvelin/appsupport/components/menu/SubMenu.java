/*
 * Puts ButtonMenu items under a platform sub-menu. createMenuItem adds that sub-menu, sets its
 * icon and attaches every child with the top item's id, so nested sub-menus recurse through the
 * same path. Visibility is worked out from the bottom up.
 */
package com.solvelin.appsupport.components.menu;

import android.view.Menu;
import android.view.MenuItem;

import java.util.ArrayList;

/**
 * An item that opens a popup menu of its items (which may be sub-menus again).
 */
public class SubMenu extends ButtonMenu {

	public final ArrayList<ButtonMenu> subitems = new ArrayList<>();

	public SubMenu(String title, int iconRes) {
		super(title, iconRes, null, null);
	}

	public SubMenu(int titleRes, int iconRes) {
		// The cast selects the String constructor, and the title then comes from titleRes.
		this((String) null, iconRes);
		this.titleRes = titleRes;
	}

	public SubMenu add(ButtonMenu item) {
		subitems.add(item);
		return this;
	}

	@Override
	protected MenuItem createMenuItem(Menu menu) {
		android.view.SubMenu sm = menu.addSubMenu(Menu.NONE, itemId, Menu.NONE, getTitle());
		sm.getItem().setIcon(getMenuItemIcon(context));
		attachItems(sm, topMenuItemId);
		return sm.getItem();
	}

	void attachItems(Menu menu, int topId) {
		for (ButtonMenu item : subitems)
			item.attach(menu, toolbar, topId);
	}

	/** shows this sub-menu only while some item in it is visible; true if so */
	boolean updateVisibility() {
		boolean any = false;
		for (ButtonMenu item : subitems)
			any |= item instanceof SubMenu ? ((SubMenu) item).updateVisibility() : item.visible;
		// menuItem is null before attach, and the result is returned either way.
		if (menuItem != null)
			menuItem.setVisible(visible && any);
		return visible && any;
	}
}
