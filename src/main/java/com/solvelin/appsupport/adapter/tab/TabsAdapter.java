/*
 * Base of the tab strip adapters: subclasses rebuild the strip in notifyDataSetChanged, and
 * activateTabs does the same by default.
 */
package com.solvelin.appsupport.adapter.tab;

/**
 * Mirrors a list of tabs into a tab strip.
 */
public abstract class TabsAdapter<T> {

	/** the tab list changed: the strip is rebuilt */
	public abstract void notifyDataSetChanged();

	/** shows the tabs again, e.g. in the bar of a recreated activity */
	public void activateTabs() {
		notifyDataSetChanged();
	}
}
