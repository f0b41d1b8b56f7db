/*
 * Holds an item's settings until attach binds it to one MenuToolbar, storing the toolbar, its
 * context and the created MenuItem. Subclasses change behavior by overriding createMenuItem,
 * getMenuItemIcon and onClick. The click listener set on the MenuItem always goes through onClick.
 * Setters such as setVisible reach the MenuItem only once it exists, and attach applies the stored
 * state again.
 */
package com.solvelin.appsupport.components.menu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.DH;

/**
 * An icon item of a MenuToolbar (or of one of its sub-menus) that calls its click listener. The
 * other menu items extend it.
 */
public class ButtonMenu {

	public interface OnMenuItemCreatedListener {
		void onMenuItemCreated(MenuItem mi, View actionView);
	}

	protected String title;
	protected int titleRes;
	protected int iconRes;
	/** icon color; 0 takes the color of getTintAttr() */
	protected int tint;
	protected MenuItem.OnMenuItemClickListener onMenuItemClickListener;
	protected OnMenuItemCreatedListener onMenuItemCreatedListener;
	/**
	 * Generated once per object, so it stays the same across attaches. A sub-menu also uses it as
	 * the group of its children.
	 */
	protected final int itemId = View.generateViewId();
	protected boolean visible = true;
	// set when shown in a toolbar
	protected Context context;
	protected MenuToolbar toolbar;
	/** the id of the toolbar item this one is in (its own at the top) */
	protected int topMenuItemId;
	protected MenuItem menuItem;

	public ButtonMenu(String title, int iconRes, MenuItem.OnMenuItemClickListener onMenuItemClickListener, OnMenuItemCreatedListener onMenuItemCreatedListener) {
		this.title = title;
		this.iconRes = iconRes;
		this.onMenuItemClickListener = onMenuItemClickListener;
		this.onMenuItemCreatedListener = onMenuItemCreatedListener;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
		if (menuItem != null)
			menuItem.setVisible(visible);
	}

	public boolean isVisible() {
		return visible;
	}

	protected String getTitle() {
		// A title string takes precedence over titleRes. titleRes is read through context, which
		// is null until attach unless a subclass sets it; with neither, the title is empty.
		return title != null ? title : titleRes != 0 ? context.getString(titleRes) : "";
	}

	protected int getTintAttr() {
		// Overridable theme attribute whose color tints icons when tint is 0.
		return R.attr.drawableTint;
	}

	protected Drawable getMenuItemIcon(Context c) {
		return getMenuItemIcon(c, iconRes, tint, getTintAttr());
	}

	protected Drawable getMenuItemIcon(Context c, int iconRes, int tint, int tintAttr) {
		// A resource of 0 gives a null icon, so the item has none.
		if (iconRes == 0)
			return null;
		return DH.tintDrawable(DH.getDrawable(c.getResources(), iconRes), tint != 0 ? tint : AH.getCurrentThemeAttrColor(c, tintAttr));
	}

	/** puts the item into the menu of the toolbar; topId is the toolbar item it is under, 0 at the top */
	void attach(Menu menu, MenuToolbar tb, int topId) {
		toolbar = tb;
		context = tb.getContext();
		// Top-level items anchor popups on their own view, and sub-menu children on their top
		// item; topId 7 makes getAnchor look up view id 7.
		topMenuItemId = topId != 0 ? topId : itemId;
		menuItem = createMenuItem(menu);
		// Visibility set before attach is applied here.
		menuItem.setVisible(visible);
		// Only top-level items are forced to always show as actions; children stay inside their
		// sub-menu.
		if (topId == 0)
			menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | (tb.showTitles ? MenuItem.SHOW_AS_ACTION_WITH_TEXT : 0));
		if (onMenuItemCreatedListener != null)
			onMenuItemCreatedListener.onMenuItemCreated(menuItem, menuItem.getActionView());
	}

	protected MenuItem createMenuItem(Menu menu) {
		MenuItem mi = menu.add(Menu.NONE, itemId, Menu.NONE, getTitle()).setIcon(getMenuItemIcon(context));
		// Calling onClick lets subclasses change the click without replacing this listener.
		mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				return onClick(item);
			}
		});
		return mi;
	}

	protected boolean onClick(MenuItem item) {
		// Returns false when there is no listener, so the click counts as unhandled.
		return onMenuItemClickListener != null && onMenuItemClickListener.onMenuItemClick(item);
	}

	/** the toolbar view of the item this one is in, where its popups open */
	protected View getAnchor() {
		// findViewById returns null when no view carries the item id; the toolbar itself is then
		// the anchor.
		View v = toolbar.findViewById(topMenuItemId);
		return v != null ? v : toolbar;
	}
}
