/*
 * Placing and filling are split. showMenuAsync moves the toolbar into a parent, sets the close
 * button at once and posts showMenu. showMenu hands the toolbar to MenuBuilder.show, then posts
 * again to mark the item views as created. setOnViewCreatedListener waits for that second post or
 * runs at once, so callers reach item views in the right order.
 */
package com.solvelin.appsupport.components.menu;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.DH;

/**
 * The options bar of a tool: a toolbar that shows the items of a MenuBuilder as icon buttons,
 * with an optional close button.
 */
public class MenuToolbar extends Toolbar {

	public interface MenuBuilderGetter {
		MenuBuilder getMenuBuilder();
	}

	/** items also show their titles where there is room */
	final boolean showTitles;
	private Runnable onViewCreatedListener;
	/**
	 * False from the start of showMenu until its posted runnable runs.
	 */
	private boolean viewCreated;

	public MenuToolbar(Activity activity, boolean showTitles) {
		super(activity);
		this.showTitles = showTitles;
	}

	/**
	 * Puts the toolbar into the parent (at its bottom or top) now, and fills it with the getter's
	 * items right after, on the UI thread.
	 */
	public void showMenuAsync(final MenuBuilderGetter menuBuilderGetter, ViewGroup parent, boolean atBottom, boolean showClose, View.OnClickListener closeListener) {
		// Detached from any old parent first, since addView throws for a view that already has
		// one.
		if (getParent() instanceof ViewGroup)
			((ViewGroup) getParent()).removeView(this);
		ViewGroup.LayoutParams lp;
		// In a RelativeLayout a rule pins it to the edge. Other parents only get order: last child
		// for bottom, first child for top.
		if (parent instanceof RelativeLayout) {
			RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			rlp.addRule(atBottom ? RelativeLayout.ALIGN_PARENT_BOTTOM : RelativeLayout.ALIGN_PARENT_TOP);
			lp = rlp;
		} else
			lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		if (atBottom)
			parent.addView(this, lp);
		else
			parent.addView(this, 0, lp);
		if (showClose) {
			setNavigationIcon(DH.tintDrawable(DH.getDrawable(getResources(), R.drawable.ic_close_black_24dp), AH.getCurrentThemeAttrColor(getContext(), R.attr.drawableTint)));
			setNavigationContentDescription(android.R.string.cancel);
			setNavigationOnClickListener(closeListener);
		} else
			setNavigationIcon(null);
		post(new Runnable() {
			public void run() {
				// The builder is fetched inside the runnable, so it reflects state when the
				// runnable runs, not at the call.
				showMenu(menuBuilderGetter.getMenuBuilder());
			}
		});
	}

	/** shows the builder's items in place of the present ones */
	public void showMenu(MenuBuilder menuBuilder) {
		// Reset so a listener set between now and the post waits for the new views.
		viewCreated = false;
		menuBuilder.show(this);
		// the item views are made on the next layout
		post(new Runnable() {
			public void run() {
				viewCreated = true;
				// The listener is kept, so it runs again after every later showMenu.
				if (onViewCreatedListener != null)
					onViewCreatedListener.run();
			}
		});
	}

	/** runs once the item views exist (at once if they do) */
	public void setOnViewCreatedListener(Runnable listener) {
		onViewCreatedListener = listener;
		if (viewCreated && listener != null)
			listener.run();
	}
}
