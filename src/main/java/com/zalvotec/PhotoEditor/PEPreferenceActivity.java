/*
 * Gives the preference screen the same theme initialiser that the editor and search activities
 * use.
 */
package com.zalvotec.PhotoEditor;

import android.content.Context;

import com.solvelin.appsupport.runnables.Function1;
import com.zalvotec.BitmapEditor.BEPreferenceActivity;

public class PEPreferenceActivity extends BEPreferenceActivity {
	@Override
	protected Function1<String, Context> getThemesInitialiser() {
		return PEThemeInfo.themesListInitialiser;
	}
}
