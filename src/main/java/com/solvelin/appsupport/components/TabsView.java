/*
 * Keeps an ordered list of tab views and mirrors it into a LinearLayout inside a scroll view. The
 * scroll view is horizontal, or vertical when vertical is set. Any change to the list or to the
 * separator flags rebuilds the whole layout through _layoutTabs. The tabs list alone fixes the
 * order, and separators are never stored. Selecting only sets each tab's selected state and can
 * post a smooth scroll to the chosen tab.
 */
package com.solvelin.appsupport.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.solvelin.appsupport.helper.AH;

import java.util.ArrayList;

/**
 * A scrolling strip (or column) of selectable tab views, optionally with separators between them.
 * A tab sits three levels below this view: tab, strip layout, scroll view, TabsView.
 */
public class TabsView<T extends View> extends FrameLayout {

	/**
	 * Fixed at construction. It picks the scroll view class, the strip orientation and the
	 * separator shape, and selectTab casts scrollView according to it.
	 */
	protected final boolean vertical;
	protected boolean smallSeparator, useSeparators;
	protected final FrameLayout scrollView;
	protected final LinearLayout tabsLayout;
	/**
	 * Tabs in display order. Once separators are on, tabsLayout also holds separators, so its
	 * child indexes no longer match these indexes.
	 */
	protected final ArrayList<View> tabs = new ArrayList<>();

	public TabsView(Context context, AttributeSet attrs) {
		// Defaults: small separators, separators on, horizontal.
		this(context, attrs, true, true, false);
	}

	public TabsView(Context context, AttributeSet attrs, boolean smallSeparator, boolean useSeparators, boolean vertical) {
		super(context, attrs);
		this.smallSeparator = smallSeparator;
		this.useSeparators = useSeparators;
		this.vertical = vertical;
		// Typed as FrameLayout, the common parent of both scroll view classes.
		scrollView = vertical ? new ScrollView(context) : new HorizontalScrollView(context);
		scrollView.setHorizontalScrollBarEnabled(false);
		scrollView.setVerticalScrollBarEnabled(false);
		tabsLayout = new LinearLayout(context);
		tabsLayout.setOrientation(vertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
		// The strip wraps along the scroll axis so it can grow past this view and scroll, and
		// fills across that axis.
		scrollView.addView(tabsLayout, vertical ? new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
				: new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		addView(scrollView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void addTab(View tab) {
		addTab(tab, tabs.size());
	}

	public void addTab(View tab, int index) {
		// index must be within 0 to size or ArrayList throws; the one-argument addTab appends.
		tabs.add(index, tab);
		_layoutTabs();
	}

	public void removeTab(View tab) {
		// A view that is not in the list leaves the list unchanged, but the layout is still
		// rebuilt.
		tabs.remove(tab);
		_layoutTabs();
	}

	public void removeAllTabs() {
		tabs.clear();
		_layoutTabs();
	}

	public View getTabAt(int index) {
		return tabs.get(index);
	}

	public int getTabCount() {
		return tabs.size();
	}

	public int indexOfTab(View tab) {
		return tabs.indexOf(tab);
	}

	public void selectTab(View tab) {
		// An unknown tab gives index -1, which deselects every tab.
		selectTab(tabs.indexOf(tab));
	}

	public void selectTab(int index) {
		selectTab(index, true);
	}

	/**
	 * Selects only the tab at the index (none if outside the tabs); with scrollToTab the strip
	 * scrolls to show it. No click is performed.
	 */
	public void selectTab(int index, boolean scrollToTab) {
		// Every tab is set, so any earlier selection is cleared. For example, with three tabs and
		// index 1 only the middle tab is selected.
		for (int i = 0; i < tabs.size(); i++)
			tabs.get(i).setSelected(i == index);
		if (scrollToTab && index >= 0 && index < tabs.size()) {
			final View tab = tabs.get(index);
			// The tab's offset is read only when the posted runnable runs, not at call time.
			post(new Runnable() {
				public void run() {
					if (vertical)
						((ScrollView) scrollView).smoothScrollTo(0, tab.getTop());
					else
						((HorizontalScrollView) scrollView).smoothScrollTo(tab.getLeft(), 0);
				}
			});
		}
	}

	/** scrolls the strip, not this frame */
	@Override
	public void scrollTo(int x, int y) {
		// The null check covers calls made before the field is assigned, such as from the
		// superclass constructor.
		if (scrollView != null)
			scrollView.scrollTo(x, y);
	}

	/** a new separator line, sized for a layout of this orientation */
	public View getSeparator() {
		View sep = new View(getContext());
		sep.setBackgroundColor(0x40808080);
		// With smallSeparator the line is inset at both ends along its length; otherwise it spans
		// the full cross size.
		int margin = smallSeparator ? AH.px(getContext(), 8) : 0;
		LinearLayout.LayoutParams lp;
		// In a vertical strip the separator is a line across the width; in a horizontal strip it
		// is a line across the height.
		if (vertical) {
			lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AH.px(getContext(), 1));
			lp.setMargins(margin, 0, margin, 0);
		} else {
			lp = new LinearLayout.LayoutParams(AH.px(getContext(), 1), ViewGroup.LayoutParams.MATCH_PARENT);
			lp.setMargins(0, margin, 0, margin);
		}
		sep.setLayoutParams(lp);
		return sep;
	}

	public void setSmallSeparator(boolean smallSeparator) {
		this.smallSeparator = smallSeparator;
		_layoutTabs();
	}

	public void setUseSeparators(boolean useSeparators) {
		this.useSeparators = useSeparators;
		_layoutTabs();
	}

	protected void _layoutTabs() {
		// Rebuilds from scratch: new separator views are made each time, and tabs are re-added in
		// list order.
		tabsLayout.removeAllViews();
		for (int i = 0; i < tabs.size(); i++) {
			View tab = tabs.get(i);
			// A tab still attached to another parent is detached first, since addView throws for a
			// view that already has a parent.
			if (tab.getParent() instanceof ViewGroup)
				((ViewGroup) tab.getParent()).removeView(tab);
			// A separator goes before every tab except the first, so n tabs get n-1 separators; 3
			// tabs give tab, sep, tab, sep, tab.
			if (i > 0 && useSeparators)
				tabsLayout.addView(getSeparator());
			// Existing layout params are kept. Only a tab with none gets a default that fills
			// across the strip and wraps along it.
			ViewGroup.LayoutParams lp = tab.getLayoutParams();
			if (lp == null)
				lp = vertical ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
						: new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
			tabsLayout.addView(tab, lp);
		}
	}
}
