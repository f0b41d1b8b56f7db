/*
 * Describes one page of the shortcuts bar in one of two modes, chosen by the constructor. It holds
 * either a fixed array of tool infos, or a filter category whose title, icon and tools are looked
 * up in FiltersTool. It is Serializable because the pager adapter passes it to its page fragment
 * in an argument bundle.
 */
package com.solvelin.TextureEditor.tools.shortcuts;

import android.content.Context;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.solvelin.TextureEditor.tools.FiltersTool;
import com.solvelin.TextureEditor.tools.abstracts.Tool;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One page of the shortcuts bar: a titled group of tools, or the filter tools of a category
 * (shown as FilterShortcuts).
 */
public class ShortcutGroup implements Serializable {
	/**
	 * A fixed id lets a group stored in a fragment's saved arguments deserialize again after the
	 * class changes.
	 */
	private static final long serialVersionUID = 2210947319617253640L;

	@StringRes private final int titleRes;
	@DrawableRes private final int iconRes;
	private final String analyticsLabel;
	private final Tool.Info<?>[] infos;
	/** The filter category, -1 for a group of tools */
	private final int filterCategory;

	public ShortcutGroup(@StringRes int titleRes, @DrawableRes int iconRes, @NonNull String analyticsLabel, @NonNull Tool.Info<?>... infos) {
		this.titleRes = titleRes;
		this.iconRes = iconRes;
		this.analyticsLabel = analyticsLabel;
		this.infos = infos;
		filterCategory = -1;
	}

	public ShortcutGroup(int filterCategory, @NonNull String analyticsLabel) {
		// The category indexes FiltersTool's title and icon arrays, so it must be a valid index
		// there or the constructor throws.
		titleRes = FiltersTool.CATEGORY_TITLES[filterCategory];
		iconRes = FiltersTool.CATEGORY_ICONS[filterCategory];
		this.analyticsLabel = analyticsLabel;
		// An empty array keeps infos non-null; getInfos never reads it in this mode.
		infos = new Tool.Info<?>[0];
		this.filterCategory = filterCategory;
	}

	public String getTitle(@NonNull Context context) {
		return context.getString(titleRes);
	}

	@DrawableRes
	public int getIconResId() {
		return iconRes;
	}

	@NonNull
	String getAnalyticsLabel() {
		return analyticsLabel;
	}

	/** The tools to show now (the settings may hide filters) */
	@NonNull
	List<? extends Tool.Info<?>> getInfos() {
		// Filter categories are queried on every call, so pages rebuilt after a settings change
		// show the current tools. Tool groups return a fresh copy that callers may change without
		// touching the array.
		return filterCategory >= 0 ? FiltersTool.getFilterInfos(filterCategory) : new ArrayList<>(Arrays.asList(infos));
	}
}
