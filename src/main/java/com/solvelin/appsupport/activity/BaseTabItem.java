/*
 * One tab: its name comes from the last segment of a path, its content view is built by the
 * subclass, and a selection flag decides whether that view is visible or gone. rebuildViews()
 * moves the fresh view into the given parent and reapplies the flag, so the selection survives
 * rebuilds.
 */
package com.solvelin.appsupport.activity;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;

/**
 * One document tab of a TabbedBaseContentFragment.
 */
public abstract class BaseTabItem<F extends TabbedBaseContentFragment<?, ?, ?>> {

	/** title shown in the tab */
	public String name;
	public BaseActivity<?, ?, ?> activity;
	public Context ct;
	/** the tab's content view, once built */
	protected View view;
	protected boolean selected = false;

	/** the name is the file name of the given path (or the given name) */
	public BaseTabItem(F fragment, String nameOrPath) {
		activity = fragment.activity;
		ct = fragment.ct;
		// "/a/b/doc.txt" gives "doc.txt", a plain name stays as it is, and null stays null.
		name = nameOrPath != null ? new File(nameOrPath).getName() : null;
	}

	public abstract View createView();

	/** (re)builds the content view into the given parent, at the back when asked; returns it */
	public View rebuildViews(ViewGroup parent, boolean atBack) {
		View v = createView();
		// The view is detached from any old parent first, because addView refuses a view that
		// already has one.
		if (v.getParent() instanceof ViewGroup)
			((ViewGroup) v.getParent()).removeView(v);
		if (parent != null)
			parent.addView(v, atBack ? 0 : parent.getChildCount());
		view = v;
		setSelected(selected);
		return v;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
		if (view != null)
			view.setVisibility(selected ? View.VISIBLE : View.GONE);
	}

	public boolean isSelected() {
		return selected;
	}

	/** removes the content view */
	public void destroy() {
		if (view != null && view.getParent() instanceof ViewGroup)
			((ViewGroup) view.getParent()).removeView(view);
		view = null;
	}
}
