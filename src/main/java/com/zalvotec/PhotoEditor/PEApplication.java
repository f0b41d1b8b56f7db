/*
 * Sets the default theme id before the base class reads the theme setting.
 */
package com.zalvotec.PhotoEditor;

import android.content.SharedPreferences;

import com.solvelin.appsupport.adapter.item.ThemeInfo;
import com.zalvotec.BitmapEditor.BEApplication;
import com.zalvotec.debug.D;

public class PEApplication extends BEApplication
{
	@Override
	protected String getSettingsTheme(SharedPreferences sPrefs)
	{
		// This static is assigned before super is called, so it is already set while the base
		// implementation runs.
		ThemeInfo.defaultThemeResourceId = "DarkActionBar.PhotoEditor.Paper";
		D.w("ThemeInfo.defaultThemeResourceId=" + ThemeInfo.defaultThemeResourceId);
		return super.getSettingsTheme(sPrefs);
	}
}
