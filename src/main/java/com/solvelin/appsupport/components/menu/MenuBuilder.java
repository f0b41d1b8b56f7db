/*
 * A top-level container that show fills into a toolbar's menu, in the order its items were added.
 */
package com.solvelin.appsupport.components.menu;

import android.view.Menu;

/**
 * The items of a MenuToolbar. Items of all added MoreSubMenus are shown in one "more" sub-menu,
 * after the other items.
 */
public class MenuBuilder extends SubMenu {

	/**
	 * Rebuilt on each show from the items of every MoreSubMenu, in order.
	 */
	private MoreSubMenu more;

	public MenuBuilder() {
		super((String) null, 0);
	}

	@Override
	public MenuBuilder add(ButtonMenu item) {
		super.add(item);
		return this;
	}

	/** puts the items into the toolbar's menu, in place of what it held */
	void show(MenuToolbar tb) {
		toolbar = tb;
		context = tb.getContext();
		Menu menu = tb.getMenu();
		// The menu's old items are removed first, so calling show again gives no duplicates.
		menu.clear();
		more = null;
		for (ButtonMenu item : subitems) {
			if (!(item instanceof MoreSubMenu))
				item.attach(menu, tb, 0);
			else {
				if (more == null)
					more = new MoreSubMenu();
				// Items A, more(X), B, more(Y) show as A, B, then one sub-menu holding X and Y.
				more.subitems.addAll(((MoreSubMenu) item).subitems);
			}
		}
		if (more != null)
			more.attach(menu, tb, 0);
		updateAfterItemsToggledVisibility();
	}

	/** to call after items were shown or hidden: sub-menus left with no visible item are hidden */
	public void updateAfterItemsToggledVisibility() {
		// Checks only the top-level SubMenus and the merged more.
		for (ButtonMenu item : subitems)
			if (item instanceof SubMenu)
				((SubMenu) item).updateVisibility();
		if (more != null)
			more.updateVisibility();
	}
}
