/*
 * Search screen activity that registers itself in TEApplication as the current search instance
 * while it lives. It forwards activity results that the base class leaves unhandled to its
 * fragment, and it gives the shared search base the editor and preference activity classes.
 * Subclasses choose the editor activity.
 */
package com.solvelin.TextureEditor.activities.search;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.solvelin.TextureEditor.activities.TEDrawerFragment;
import com.solvelin.TextureEditor.activities.TEPreferenceActivity;
import com.solvelin.TextureEditor.activities.app.TEApplication;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.activity.state.BaseActivityState;
import com.solvelin.appsupport.helper.AH;
import com.zalvotec.ImageSearchActivity.BasicSearchActivity;

import java.lang.ref.WeakReference;

public abstract class TESearchActivity extends
		BasicSearchActivity<TEApplication, TESearchFragment, TEDrawerFragment<?>, BaseActivityState> {

	public static final String ACTION_SEARCH = "com.zalvotec.PhotoEditor.action.SEARCH";
	/**
	 * Only ever set to true, by editor recovery in the fragment; once set, it keeps the on-resume
	 * interstitial from showing for this instance.
	 */
	boolean editorWasRecovered = false;  // set in TESearchFragment

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Registered before super.onCreate so the instance is already reachable through
		// TEApplication while the base class sets up.
		TEApplication.activeSearch = new WeakReference<>(this);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		// Only an instance that is still the registered one clears the reference, so a
		// newer instance that registered in its own onCreate is left intact.
		if (TEApplication.getSearcherIfAny() == this)
			TEApplication.activeSearch = null;

		super.onDestroy();
	}

	@Override
	public boolean processActivityResult(int requestCode, int resultCode, Intent data) {
		// Results the base class does not handle go to the fragment with only the low 16 bits of
		// the request code kept; the method reports every result as handled.
		if (!super.processActivityResult(requestCode, resultCode, data))
			frag.onActivityResult(requestCode & 0xffff, resultCode, data);
		return true;
	}

	@Override
	public boolean isSearchAction() {
		return AH.isAction(getIntent(), ACTION_SEARCH);
	}

	@Override
	protected Drawable _loadDrawableFallback(String name, int drawableResId) {
		return getDrawable(name, drawableResId);
	}

	@Override
	public Class<?> getPreferenceClass() {
		return TEPreferenceActivity.class;
	}

	@NonNull
	public abstract Class<?> getEditorClass();

	@Override
	protected boolean canShowInterstitialOnResume() {
		return BaseActivity.CAN_SHOW_INTERSTITIAL_ON_RESUME && !editorWasRecovered;
	}

}
