/*
 * Keeps the tab list and the selected tab in the application state rather than in the activity, so
 * tabs survive activity recreation and each new activity rebuilds only their views. Attaching a
 * tab creates its content view inside tabsHolder. Selecting a tab shows its view, hides the others
 * and rebuilds the action bar. initContentLayout must run before tabs are added because it finds
 * tabsHolder. onPause lets tabs prepare for persistence, and onDestroy drops the view references.
 */
package com.solvelin.appsupport.activity.tabbed;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentTransaction;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.activity.BaseApplication;
import com.solvelin.appsupport.activity.BaseDrawerFragment;

import java.util.List;

/**
 * An activity with a list of tabs kept in the application state; one tab is shown at a time in
 * R.id.tabsHolder, and the tabs can be switched in the action bar.
 */
public abstract class TabbedBaseActivity<
		APP extends BaseApplication<? extends TabbedBaseApplicationState<TAB>>,
		DF extends BaseDrawerFragment<?>,
		TAB extends TabbedBaseActivityTab,
		AS extends TabbedBaseActivityState>
		extends BaseActivity<APP, DF, AS> {

	protected ViewGroup tabsHolder;
	/**
	 * Set while the bar is rebuilt, so that selection callbacks fired by addTab do not call
	 * selectTab again and recurse.
	 */
	private boolean updatingTabMenu = false;

	public List<TAB> getTabs() {
		return app.getState().getTabs();
	}

	@Nullable
	public TAB getSelectedTab() {
		TAB tab = app.getState().selectedTab;
		// A stored selection that points at a tab no longer in the list reads as none.
		return tab != null && getTabs().contains(tab) ? tab : null;
	}

	public void addTab(@NonNull TAB tab) {
		getTabs().add(tab);
		// The tab is attached before it is selected, so setVisible has a view to show.
		_attachTab(tab);
		selectTab(tab);
	}

	/** closes the tab; true when it was open. Another tab is selected in its place. */
	public boolean removeTab(@NonNull TAB tab) {
		boolean removed = getTabs().remove(tab);
		if (removed) {
			// destroy removes the view from its parent and clears the reference.
			tab.destroy();
			List<TAB> tabs = getTabs();
			// If the closed tab was selected, the last remaining tab replaces it, or nothing does
			// when the list is empty.
			if (app.getState().selectedTab == tab)
				selectTab(tabs.isEmpty() ? null : tabs.get(tabs.size() - 1));
			// State is persisted only when a tab was actually removed; addTab and selectTab do not
			// persist here.
			app.persistState();
		}
		return removed;
	}

	public void selectTab(@Nullable TAB tab) {
		((TabbedBaseApplicationState<TAB>) app.getState()).selectedTab = tab;
		// Passing null hides every tab view.
		for (TAB t : getTabs())
			t.setVisible(t == tab);
		updateTabMenu();
	}

	/** whether a single open tab shows its name as the action bar title */
	public boolean canShowSingleTabTitleInActionbar() {
		return true;
	}

	/** shows the tabs in the action bar: as navigation tabs when there are several */
	protected void updateTabMenu() {
		ActionBar bar = getSupportActionBar();
		if (bar == null)
			return;
		final List<TAB> tabs = getTabs();
		TAB selected = getSelectedTab();
		updatingTabMenu = true;
		bar.removeAllTabs();
		// With one tab or none, the bar shows a title instead of a strip.
		if (tabs.size() > 1) {
			bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
			for (final TAB tab : tabs)
				bar.addTab(bar.newTab().setText(tab.name).setTabListener(new ActionBar.TabListener() {
					public void onTabSelected(ActionBar.Tab t, FragmentTransaction ft) {
						// Ignores the selection events fired while the strip is being built.
						if (!updatingTabMenu)
							selectTab(tab);
					}

					public void onTabUnselected(ActionBar.Tab t, FragmentTransaction ft) {
					}

					public void onTabReselected(ActionBar.Tab t, FragmentTransaction ft) {
					}
				}), tab == selected);
		} else {
			bar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			// For example, a single tab named "Notes" becomes the bar title; with no tabs the app
			// name is shown.
			if (tabs.size() == 1 && canShowSingleTabTitleInActionbar())
				bar.setTitle(tabs.get(0).name);
			else
				bar.setTitle(R.string.app_name);
		}
		updatingTabMenu = false;
	}

	@Override
	protected void initState(@Nullable Bundle savedInstanceState, @Nullable Intent intent) {
		super.initState(savedInstanceState, intent);
		// Lets subclasses tell a recreated activity apart from a fresh start.
		state.recreated = savedInstanceState != null;
	}

	/** adds the views of the tabs already open (after a recreation or a recovery) */
	@Override
	protected void initContentLayout() {
		super.initContentLayout();
		tabsHolder = (ViewGroup) findViewById(R.id.tabsHolder);
		List<TAB> tabs = getTabs();
		if (tabs.isEmpty())
			return;
		for (TAB tab : tabs)
			_attachTab(tab);
		TAB selected = getSelectedTab();
		// Falls back to the last tab when no valid selection survived.
		selectTab(selected != null ? selected : tabs.get(tabs.size() - 1));
	}

	private void _attachTab(TAB tab) {
		// Stored on the tab so that setVisible and destroy can reach it later.
		tab.contentView = tab.createContentView(tabsHolder);
		tabsHolder.addView(tab.contentView);
	}

	@Override
	protected void onPause() {
		// Every tab gets onPersistState on each pause, before the base pause handling.
		for (TAB tab : getTabs())
			tab.onPersistState();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// The tabs stay in the application state; only their views go with this activity.
		for (TAB tab : getTabs())
			tab.contentView = null;
		super.onDestroy();
	}
}
