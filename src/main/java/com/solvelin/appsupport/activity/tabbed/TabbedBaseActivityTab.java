/*
 * A tab persists only its name. Its content view is transient: the subclass creates it in
 * createContentView, the activity stores and adds it, and destroy clears it. After deserialization
 * the view is null until the activity attaches the tab again. setVisible and destroy do nothing
 * while there is no view.
 */
package com.solvelin.appsupport.activity.tabbed;

import android.view.View;
import android.view.ViewGroup;

import java.io.Serializable;

/**
 * One tab of a TabbedBaseActivity. It is persisted in the application state; its content view is
 * not.
 */
public abstract class TabbedBaseActivityTab implements Serializable {
	private static final long serialVersionUID = 1L;

	public String name;
	/**
	 * Package-private so that TabbedBaseActivity can set and clear it.
	 */
	transient View contentView;

	public TabbedBaseActivityTab(String name) {
		this.name = name;
	}

	/** creates the tab's content view for the given parent (it is added by the activity) */
	public abstract View createContentView(ViewGroup parent);

	public View getContentView() {
		return contentView;
	}

	public void setVisible(boolean visible) {
		if (contentView != null)
			contentView.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/** called when the application state is about to be persisted */
	public void onPersistState() {
	}

	/** the tab was closed: its view is removed */
	public void destroy() {
		// The parent check also covers a view that was never added or was already removed.
		if (contentView != null && contentView.getParent() instanceof ViewGroup)
			((ViewGroup) contentView.getParent()).removeView(contentView);
		contentView = null;
	}
}
