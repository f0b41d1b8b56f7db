/*
 * Binds the generic editor activity to the PE fragment, drawer and state types. It supplies the
 * what's-new lines, the shared theme initialiser and the preference screen class.
 */
package com.zalvotec.PhotoEditor;

import android.content.Context;
import android.os.Bundle;

import com.solvelin.appsupport.runnables.Function1;
import com.zalvotec.BitmapEditor.BEActivity;

import java.util.ArrayList;

public class PEActivity extends BEActivity<PEFragment, PEDrawerFragment, PEState> {

	@Override
	protected void setWhatsNewBasicInfo(ArrayList<String> infoList) {
		infoList.add("Better tools and effects properties design and workflow, to match Android guidelines;");
		infoList.add("Bugfixes and small improvements;");
	}

	@Override
	protected Function1<String, Context> getThemesInitialiser() {
		return PEThemeInfo.themesListInitialiser;
	}

	@Override
	public Class<?> getPreferenceClass()
	{
		return PEPreferenceActivity.class;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs after the base setup and renames the thread onCreate runs on, so that thread
		// appears under this name in thread dumps.
		Thread.currentThread().setName("PEActivityThread");
	}
}
