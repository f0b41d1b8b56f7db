/*
 * Keeps a static, process-wide theme registry. Each ThemeInfo carries the name stored in settings,
 * a display title and an optional preview painter.
 */
package com.solvelin.appsupport.adapter.item;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.solvelin.appsupport.runnables.Function1;
import com.solvelin.appsupport.runnables.Runnable4;

import java.util.ArrayList;
import java.util.List;

/**
 * A selectable theme: its style name, its title and a painter of its preview (bar, container,
 * title).
 */
public class ThemeInfo {

	/** the themes offered in the settings */
	public static List<ThemeInfo> themes = new ArrayList<>();
	/** name of the theme used when none is chosen */
	public static String defaultThemeResourceId = "Material.Pink";
	/** fills {@link #themes} with the shared themes; returns the default theme name */
	public static Function1<String, Context> themesListInitialiser = new Function1<String, Context>() {
		@Override
		public String run(Context ctx) {
			// Appends without clearing, so running the initialiser twice lists every theme twice.
			themes.add(new ThemeInfo("Material.Pink", "Pink", null));
			themes.add(new ThemeInfo("Material.Blue", "Blue", null));
			themes.add(new ThemeInfo("Material.Dark", "Dark", null));
			// This equals defaultThemeResourceId, but the field itself is not set here.
			return "Material.Pink";
		}
	};

	public final String name, title;
	/**
	 * Null for all three themes this initialiser adds.
	 */
	public final Runnable4<View, View, TextView, ThemeInfo> previewInit;

	public ThemeInfo(String themeName, String title, Runnable4<View, View, TextView, ThemeInfo> previewInit) {
		this.name = themeName;
		this.title = title;
		this.previewInit = previewInit;
	}
}
