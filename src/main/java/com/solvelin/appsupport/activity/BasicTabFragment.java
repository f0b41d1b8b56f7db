package com.solvelin.appsupport.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.adapter.tab.ActionBarTabsAdapter;
import com.solvelin.appsupport.adapter.tab.TabsAdapter;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.runnables.Action1;

import java.util.ArrayList;

/**
 * Retained across configuration changes, so the tab list survives while its views must be rebuilt
 * into the new layout.
 */
public abstract class BasicTabFragment<T extends BasicTab<?>, APP extends BasicApplication,
		ACT extends BasicTabActivity<?, ?, ?, ?, ?>> extends BasicFragment<APP, ACT> {

	/** default title for new tabs */
	public static String DEFAULT_TAB_NAME = "Untitled";

	/** list of BasicTab objects */
	public ArrayList<T> tabs = new ArrayList<>();
	/** index of current tab; -1 if there is no current tab */
	protected int curTabIndex = -1;
	/** the selected tab */
	protected T curTab;
	/** tabs adapter */
	public TabsAdapter<T> tabsAdapter;

	/** view holding tab's content */
	protected ViewGroup tabsHolder;

	//////////////////
	// Init

	public BasicTabFragment() { setRetainInstance(true); }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		tabsAdapter = getNewTabAdapter();
		// On this path existing tabs re-attach their views to the freshly inflated tabsHolder,
		// because the old views belonged to the discarded layout.
		if (initialisedFirstTime) {
			for (BasicTab<?> tab: tabs)
				tab.rebuildViews(tabsHolder);
			updateActionBar();
		} else
			tabsAdapter.notifyDataSetChanged();
		return fragRootLayout;
	}

	@Override
	protected void createView(LayoutInflater inflater, ViewGroup container) {
		super.createView(inflater, container);
		tabsHolder = (ViewGroup) fragRootLayout.findViewById(R.id.tabsHolder);
	}

	@Override
	public void onDrawerItemSelected(int itemId) {
		try {
			if (itemId == R.id.actionNewTab)
				addNewDocument();
		} catch (Throwable __) {}
		super.onDrawerItemSelected(itemId);
	}

	//////////////////
	// Tabs

	/** tab factory method -- to override in custom xyzTabsFragment extends BasicTabsFragment */
	abstract protected T getNewTab(
			BasicTabFragment<T, APP, ACT> activity,
			String title);

	/** adds a new tab */
	public void addNewDocument() {
		// The title number is the list size plus one, so titles can repeat: after closing one of
		// three tabs, the next new tab is again "Untitled 3".
		T tab = getNewTab(this, DEFAULT_TAB_NAME + " " + (tabs.size() + 1));
		// Views are built before the tab joins the list, and the adapter is notified before
		// selection, so the adapter already knows the tab when it is selected.
		tab.rebuildViews(tabsHolder);
		tabs.add(tab);
		tabsAdapter.notifyDataSetChanged();
		selectDocument(tab);
	}

	/** closes given document; UI-safe */
	public void closeDocument(final BasicTab<?> tab) {
		AH.runOnUiThread(activity, new Runnable() { public void run() {
			tab.destroy();
			tabs.remove(tab);

			// After removal the index of the current tab may have shifted, so it is reset or
			// recomputed in both branches.
			if (tab == curTab) {
				setCurTab(null);
				if (tabs.size() > 0)
					selectPreviousTab();
			} else
				setCurTab(curTab);

			// With no tabs left, the title falls back to the app name and the drawer opens.
			if (tabs.size() == 0) {
				((BasicTabActivity<?, ?, ?, ?, ?>)activity)
						.getSupportActionBar().setTitle(R.string.app_name);
				((BasicTabActivity<?, ?, ?, ?, ?>)activity).fragDrawer.openDrawer();
				updateActionBar();
			}
		} });
	}

	/** selects given document as the current one */
	protected void selectDocument(T newTab) {
		setCurTab(newTab);

		for (BasicTab<?> tab: tabs)
			tab.setSelected(tab == newTab);
		updateActionBar();
	}

	/** closes current tab */
	public void closeCurrentTab() {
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

	//////////////////
	// Action Bar

	/** refreshes tabs & menu */
	protected void updateActionBar() {
		tabsAdapter.notifyDataSetChanged();
		if (menu_2 != null) {
			menu_2.clear();
			inflateMenu();
		}
	}

	/** returns a new ActionBarTabsAdapter (not ActionBarCompatTabsAdapter) */
	protected TabsAdapter<T> getNewTabAdapter() {
		return new ActionBarTabsAdapter<T>(tabs, tabsHaveIcons,
				activity, actionBar, new Action1<Integer>() { public void call(Integer value) {
			// The adapter reports the clicked position, which is used as an index into tabs.
			selectDocument(tabs.get(value)); } }, null);
	}

	/** inflates the document menu when there are tabs */
	@Override
	protected void inflateMenu() {
		if (activity != null) {
			// The document menu is added only while at least one tab exists, before the base menu
			// items.
			if (tabs.size() > 0)
				((BasicTabActivity<?, ?, ?, ?, ?>)activity).getMenuInflater().
						inflate(R.menu.menu_document, menu_2);
			super.inflateMenu();
		}
	}

}
