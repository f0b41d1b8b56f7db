/*
 * Loads the editor's preferences into public fields after the base settings, and works out from
 * the chosen theme whether the UI and the action bar are light or dark. Each preference key has a
 * default that applies when it is absent. Theme attributes are read through _getThemeBoolean and
 * obtainStyledAttributes. The drawable helpers look resources up by name and fetch them against
 * the app theme, with 0 meaning no resource.
 */
package com.zalvotec.BitmapEditor;

import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;

import com.solvelin.appsupport.activity.BaseApplication;
import com.solvelin.appsupport.activity.state.BaseApplicationState;

/**
 * The application of the bitmap editor: the editor's settings, loaded with the base ones.
 */
public class BEApplication extends BaseApplication<BaseApplicationState> {

	public boolean settLightTheme = true, settDarkActionBarTheme = true, settOptimize = true,
			settHideSlowEffects = true, settHideAdvancedEffects = true, settShowEffectsNames = true;
	/** undo history size, as stored by the list preference */
	public String settHistoryEntries;

	@Override
	public void loadSettings() {
		// The base settings load first; settThemeResid, used below, is inherited from the base
		// application.
		super.loadSettings();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		settOptimize = prefs.getBoolean("sett_optimize", true);
		settHideSlowEffects = prefs.getBoolean("sett_hidesloweffects", true);
		settHideAdvancedEffects = prefs.getBoolean("sett_hideadvancedeffects", true);
		settShowEffectsNames = prefs.getBoolean("sett_showeffectsnames", true);
		settHistoryEntries = prefs.getString("sett_historyentries", "10");

		// Light or dark comes from the chosen theme; the action bar is dark when its own theme
		// overlay is.
		settLightTheme = _getThemeBoolean(settThemeResid, R.attr.isLightTheme, true);
		// actionBarTheme is an overlay style, and 0 means the theme sets none.
		TypedArray a = obtainStyledAttributes(settThemeResid, new int[]{R.attr.actionBarTheme});
		int actionBarTheme = a.getResourceId(0, 0);
		a.recycle();
		// With an overlay, the bar is dark when the overlay is not light; if the overlay leaves
		// isLightTheme unset, the main theme's lightness is used. With no overlay the bar follows
		// the main theme, so a light theme gives a light bar.
		settDarkActionBarTheme = actionBarTheme != 0 ? !_getThemeBoolean(actionBarTheme, R.attr.isLightTheme, settLightTheme) : !settLightTheme;
	}

	private boolean _getThemeBoolean(int themeResId, int attr, boolean defValue) {
		TypedArray a = obtainStyledAttributes(themeResId, new int[]{attr});
		boolean value = a.getBoolean(0, defValue);
		a.recycle();
		return value;
	}

	/** id of the drawable of that name; 0 when there is none */
	public int getDrawableId(String name) {
		return getResources().getIdentifier(name, "drawable", getPackageName());
	}

	public Drawable getResourceDrawable(int resId) {
		// A resId of 0, as getDrawableId returns for an unknown name, gives null and no lookup is
		// made.
		return resId > 0 ? getResources().getDrawable(resId, getTheme()) : null;
	}
}
