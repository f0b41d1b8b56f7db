/*
 * Holds the tab list and the selection as serialized state; getTabs returns the live list, so
 * changes made through it alter the state directly, and TabbedBaseActivity in the same package
 * sets selectedTab.
 */
package com.solvelin.appsupport.activity.tabbed;

import com.solvelin.appsupport.activity.state.BaseApplicationState;

import java.util.ArrayList;
import java.util.List;

/**
 * Application state holding the serialized list of open tabs and the selected one.
 */
public class TabbedBaseApplicationState<TAB extends TabbedBaseActivityTab> extends BaseApplicationState {
	private static final long serialVersionUID = 1L;

	private final ArrayList<TAB> tabs = new ArrayList<>();
	TAB selectedTab;

	public List<TAB> getTabs() {
		return tabs;
	}
}
