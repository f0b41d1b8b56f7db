/*
 * Keeps a retained list of document tabs, a current-tab pointer and an adapter that mirrors the
 * list into the action bar. Adding, closing and selecting all go through setCurTab and
 * updateActionBar; updateActionBar refreshes the adapter and rebuilds the fragment menu, and the
 * document menu appears only while tabs exist. Because the instance is retained, tabs and curTab
 * outlive the activity. tabsHolder, menuToolbar, the action-mode helper and the adapter are
 * rebuilt for each new layout. Subclasses supply the tab type through getNewTab.
 */
package com.solvelin.appsupport.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.adapter.tab.ActionBarTabsAdapter;
import com.solvelin.appsupport.adapter.tab.TabsAdapter;
import com.solvelin.appsupport.components.actionbar.ActionModeCompat;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.runnables.Action1;

import java.util.ArrayList;

/**
 * Retained across configuration changes, so the tab list survives while its views must be rebuilt
 * into the new layout.
 */
public abstract class TabbedBaseContentFragment<T extends BaseTabItem<?>, APP extends BaseApplication,
		ACT extends TabbedContentBaseActivity<?, ?, ?, ?>> extends BaseContentFragment<APP, ACT> {

	/** default title for new tabs */
	public static String DEFAULT_TAB_NAME = "Untitled";

	/** list of BaseTabItem objects */
	public ArrayList<T> tabs = new ArrayList<>();
	/** index of current tab; -1 if there is no current tab */
	protected int curTabIndex = -1;
	/** the selected tab */
	protected T curTab;
	/** tabs adapter */
	public TabsAdapter<T> tabsAdapter;

	/** view holding tab's content */
	protected ViewGroup tabsHolder;
	/** bar that shows the tabs (the activity's action bar) */
	protected ActionBar menuToolbar;
	/**
	 * Read only when the adapter is created, so a change takes effect at the next onCreateView.
	 */
	public boolean tabsHaveIcons = true;
	public LinearLayout adHolder;
	/** the fragment's action modes (layers, options) */
	protected ActionModeCompat actionModeCompat;

	//////////////////
	// Init

	public TabbedBaseContentFragment() { setRetainInstance(true); }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// A new adapter is made on every view creation because it holds the activity and the
		// action bar of the current layout.
		tabsAdapter = getNewTabAdapter();
		// On this path existing tabs re-attach their views to the freshly inflated tabsHolder,
		// because the old views belonged to the discarded layout.
		if (initialisedFirstTime) {
			for (BaseTabItem<?> tab: tabs)
				registerForDrag(tab.rebuildViews(tabsHolder, false));
			// Rebuilds the tab strip and the menu in the new activity's bar.
			updateActionBar();
		} else
			tabsAdapter.notifyDataSetChanged();
		return fragRootLayout;
	}

	@Override
	protected void createView(LayoutInflater inflater, ViewGroup container) {
		super.createView(inflater, container);
		// Tab content views are built into this holder through rebuildViews.
		tabsHolder = (ViewGroup) fragRootLayout.findViewById(R.id.tabsHolder);
		// May be null; the adapter then tries activity.getSupportActionBar() and does nothing if
		// that is null as well.
		menuToolbar = activity.getSupportActionBar();
		// Created again for each view, because it is built from the current activity.
		actionModeCompat = new ActionModeCompat(activity);
	}

	/** hook for a tab's view: lets it be dragged, if a subclass wants */
	protected void registerForDrag(View v) {
	}

	/** key events of the activity; true when handled */
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// By default no key is consumed, so TabbedContentBaseActivity falls back to its own
		// handling; subclasses override this to take keys.
		return false;
	}

	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		return false;
	}

	@Override
	public void onDrawerItemSelected(int itemId) {
		try {
			// The new-tab drawer item is handled here, and the id is always passed on to the base
			// class afterwards.
			if (itemId == R.id.actionNewTab)
				addNewDocument();
		} catch (Throwable __) {}
		super.onDrawerItemSelected(itemId);
	}

	//////////////////
	// Tabs

	/** tab factory method -- to override in custom xyzTabsFragment extends TabbedBaseContentFragment */
	abstract protected T getNewTab(
			TabbedBaseContentFragment<T, APP, ACT> activity,
			String title);

	/** title of the next new tab */
	public String getNewTabName() {
		// DEFAULT_TAB_NAME is a public static, so changing it affects the titles of every tab
		// created later.
		return DEFAULT_TAB_NAME + " " + (tabs.size() + 1);
	}

	/** adds a new tab */
	public void addNewDocument() {
		// The title number is the list size plus one, so titles can repeat: after closing one of
		// three tabs, the next new tab is again "Untitled 3".
		T tab = getNewTab(this, getNewTabName());
		// Views are built before the tab joins the list, and the adapter is notified before
		// selection, so the adapter already knows the tab when it is selected.
		registerForDrag(tab.rebuildViews(tabsHolder, false));
		tabs.add(tab);
		tabsAdapter.notifyDataSetChanged();
		selectDocument(tab);
	}

	/** closes given document; UI-safe */
	public void closeDocument(final BaseTabItem<?> tab) {
		// The work is handed to AH.runOnUiThread so that the view and list changes happen on the
		// UI thread. The tab is destroyed before it is removed from the list.
		AH.runOnUiThread(activity, new Runnable() { public void run() {
			tab.destroy();
			tabs.remove(tab);

			// After removal the index of the current tab may have shifted, so it is reset or
			// recomputed in both branches.
			if (tab == curTab) {
				// Clearing first leaves curTabIndex at -1 while selectPreviousTab picks a
				// replacement.
				setCurTab(null);
				if (tabs.size() > 0)
					selectPreviousTab();
			} else
				setCurTab(curTab);

			// With no tabs left, the title falls back to the app name and the drawer opens.
			if (tabs.size() == 0) {
				((TabbedContentBaseActivity<?, ?, ?, ?>)activity)
						.getSupportActionBar().setTitle(R.string.app_name);
				((TabbedContentBaseActivity<?, ?, ?, ?>)activity).fragDrawer.openDrawer();
				// Refreshes the now-empty adapter and drops the document menu, which inflateMenu
				// adds only while tabs exist.
				updateActionBar();
			}
		} });
	}

	/** selects given document as the current one */
	public void selectDocument(T newTab) {
		// The index comes from indexOf, so a tab must already be in tabs before it is selected;
		// addNewDocument adds it first for this reason.
		setCurTab(newTab);

		// Only the new tab is marked selected; if it is null, no tab is.
		for (BaseTabItem<?> tab: tabs)
			tab.setSelected(tab == newTab);
		updateActionBar();
	}

	/** closes current tab */
	public void closeCurrentTab() {
		// Passes whatever curTab is at call time; closeDocument keeps that reference for its
		// UI-thread task.
		closeDocument(curTab);
	}

	/** selects the last tab */
	protected void selectPreviousTab() {
		// This picks the last tab in the list, not the one before the closed tab. It needs a
		// non-empty list, which is why callers check the size first.
		T prevDoc = tabs.get(tabs.size() - 1);
		if (prevDoc != null)
			selectDocument(prevDoc);
	}

	/** true => there is a selected tab */
	public final boolean hasCurTab() {
		return curTab != null;
	}

	/** convenience: returns the selected tab */
	public final T getCurTab() {
		return curTab;
	}

	/** sets given newDoc as the current tab; newDoc may be null */
	public void setCurTab(T newDoc) {
		curTab = newDoc;

		// curTabIndex is -1 for null, and also for a tab that is not in the list.
		if (newDoc != null)
			curTabIndex = tabs.indexOf(curTab);
		else
			curTabIndex = -1;
	}

	/** selects the tab at the given index; -1 for none */
	public void setCurTabIndex(int newIndex) {
		// Out-of-range indexes such as -1 or tabs.size() clear the current tab instead of
		// throwing.
		setCurTab(newIndex >= 0 && newIndex < tabs.size() ? tabs.get(newIndex) : null);
	}

	//////////////////
	// Action Bar

	/** refreshes tabs & menu */
	protected void updateActionBar() {
		// The adapter is refreshed on every call, even before the menu exists.
		tabsAdapter.notifyDataSetChanged();
		// menu_2 stays null until the fragment has a menu; once it exists it is cleared and
		// inflated again so its items match the tab count.
		if (menu_2 != null) {
			menu_2.clear();
			inflateMenu();
		}
	}

	/** returns a new ActionBarTabsAdapter (not ActionBarCompatTabsAdapter) */
	protected TabsAdapter<T> getNewTabAdapter() {
		// onClose is null, so the adapter shows no close icons and ignores reselection.
		return new ActionBarTabsAdapter<T>(tabs, tabsHaveIcons,
				activity, menuToolbar, new Action1<Integer>() { public void call(Integer value) {
			// The adapter reports the clicked position, which is used as an index into tabs.
			selectDocument(tabs.get(value)); } }, null);
	}

	/** inflates the document menu when there are tabs */
	@Override
	protected void inflateMenu() {
		// Does nothing until the fragment has an activity.
		if (activity != null) {
			// The document menu is added only while at least one tab exists, before the base menu
			// items.
			if (tabs.size() > 0)
				((TabbedContentBaseActivity<?, ?, ?, ?>)activity).getMenuInflater().
						inflate(R.menu.menu_document, menu_2);
			super.inflateMenu();
		}
	}

}
