/*
 * Rebuilds the action bar from scratch on each notifyDataSetChanged. With two or more tabs it
 * switches to navigation tabs and adds one bar tab per entry, selecting the entry whose isSelected
 * is true. With one tab it shows a standard bar titled with that tab's name, and with none it only
 * switches to standard mode. The list is held by reference, so the caller's changes appear at the
 * next notify.
 */
package com.solvelin.appsupport.adapter.tab;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentTransaction;

import com.solvelin.appsupport.activity.BaseTabItem;
import com.solvelin.appsupport.activity.TabbedContentBaseActivity;
import com.solvelin.appsupport.runnables.Action1;

import java.util.ArrayList;

/**
 * Shows the tabs as action bar navigation tabs when there are several, and reports the selected
 * (and, for icon tabs, the reselected to be closed) position. One tab shows as the bar's title.
 */
public class ActionBarTabsAdapter<T extends BaseTabItem<?>> extends TabsAdapter<T> {

	protected final ArrayList<T> tabs;
	protected final boolean tabsHaveIcons;
	protected final TabbedContentBaseActivity<?, ?, ?, ?> activity;
	protected final ActionBar actionBar;
	protected final Action1<Integer> onSelect, onClose;
	private boolean updating = false;

	public ActionBarTabsAdapter(ArrayList<T> tabs, boolean tabsHaveIcons, TabbedContentBaseActivity<?, ?, ?, ?> activity,
			ActionBar actionBar, Action1<Integer> onSelect, Action1<Integer> onClose) {
		this.tabs = tabs;
		this.tabsHaveIcons = tabsHaveIcons;
		this.activity = activity;
		// If that fallback is null too, notifyDataSetChanged does nothing.
		this.actionBar = actionBar != null ? actionBar : activity.getSupportActionBar();
		this.onSelect = onSelect;
		this.onClose = onClose;
	}

	@Override
	public void notifyDataSetChanged() {
		if (actionBar == null)
			return;
		// The listener checks this flag, so selection events raised while the strip is rebuilt are
		// not reported.
		updating = true;
		actionBar.removeAllTabs();
		if (tabs.size() > 1) {
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
			for (T tab : tabs) {
				ActionBar.Tab barTab = actionBar.newTab().setText(tab.name).setTabListener(listener);
				// The close icon appears only when there is a close callback to act on it.
				if (tabsHaveIcons && onClose != null)
					barTab.setIcon(android.R.drawable.ic_menu_close_clear_cancel);
				actionBar.addTab(barTab, tab.isSelected());
			}
		} else {
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			if (tabs.size() == 1)
				setStandardTitle(tabs.get(0).name);
		}
		updating = false;
	}

	/** title of the bar when it shows no tabs */
	protected void setStandardTitle(String title) {
		actionBar.setTitle(title);
	}

	private final ActionBar.TabListener listener = new ActionBar.TabListener() {
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
			// Positions equal list indexes because bar tabs are added in list order.
			if (!updating && onSelect != null)
				onSelect.call(tab.getPosition());
		}

		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		}

		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
			// Tapping the already selected tab reports it for closing, but only when close icons
			// are enabled.
			if (tabsHaveIcons && onClose != null)
				onClose.call(tab.getPosition());
		}
	};
}
