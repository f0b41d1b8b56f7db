/*
 * Groups toolbar items under one sub-menu titled "More" with a fixed icon, and lets items be
 * inserted at a given position.
 */
package com.solvelin.appsupport.components.menu;

import com.solvelin.appsupport.R;

/**
 * The "more" sub-menu of a toolbar. A MenuBuilder shows the items of all its MoreSubMenus in one,
 * after its other items.
 */
public class MoreSubMenu extends SubMenu {

	public MoreSubMenu() {
		super("More", R.drawable.ic_more_horiz_black_24dp);
	}

	public MoreSubMenu add(int index, ButtonMenu item) {
		subitems.add(index, item);
		return this;
	}
}
