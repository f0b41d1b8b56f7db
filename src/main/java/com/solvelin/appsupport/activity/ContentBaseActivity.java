/*
 * Activity base that adds, once, a content fragment of the class given as its F type argument into
 * R.id.container. It lets that fragment finish initialisation in onPostCreate, fill the options
 * menus, supply ad codes and take drawer selections. After recreation the fragment is found again
 * by its tag instead of being created anew.
 */
package com.solvelin.appsupport.activity;

import android.os.Bundle;
import android.view.Menu;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.types.TypeResolver;

/**
 * An activity that hosts one content fragment {@code frag}, tagged "frag".
 */
public abstract class ContentBaseActivity<
		APP extends BaseApplication,
		F extends BaseContentFragment<?, ?>,
		DF extends BaseDrawerFragment<?>,
		AS extends BaseActivityState>
		extends BaseActivity<APP, DF, AS> {

	public F frag;

	@Override
	protected void initContentLayout() {
		super.initContentLayout();
		initFragment();
	}

	@SuppressWarnings("unchecked")
	protected void initFragment() {
		FragmentManager fm = getSupportFragmentManager();
		// After recreation the fragment manager restores the fragment under this tag, so a new one
		// is only added when none is found.
		frag = (F) fm.findFragmentByTag("frag");
		if (frag == null) {
			frag = getNewFragment();
			if (frag != null) {
				FragmentTransaction ft = fm.beginTransaction();
				ft.add(R.id.container, frag, "frag");
				// The commit runs asynchronously, but frag is already assigned, so later callbacks
				// in this activity can use it.
				ft.commit();
			}
		}
	}

	@SuppressWarnings("unchecked")
	protected F getNewFragment() {
		try {
			// Index 1 is the F argument resolved from the concrete subclass; it needs an
			// accessible no-argument constructor.
			return (F) TypeResolver.resolveRawArguments(ContentBaseActivity.class, getClass())[1].newInstance();
		} catch (InstantiationException | IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// Now that an {@code adManager} has been instantiated, the fragment initialisation can finish.
		if (frag != null && !frag.initialised) {
			frag.onInitFinished();
		}
	}

	@Override
	public int getAdCode(boolean onClose) {
		return frag.getAdCode(onClose);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean show = super.onCreateOptionsMenu(menu);
		// The fragment fills the activity's menu.
		if (frag != null) {
			frag.menu = menu;
			// The second menu comes from BaseActivity and is handed over together with the main
			// one.
			frag.menu_2 = menu_2;
			frag.inflateMenu();
		}
		return show;
	}

	@Override
	public void onDrawerItemSelected(int itemId) {
		// Without a fragment the activity's own handling is used.
		if (frag != null)
			frag.onDrawerItemSelected(itemId);
		else
			super.onDrawerItemSelected(itemId);
	}

	@Override
	protected void onDestroy() {
		// The reference is dropped before the superclass teardown runs.
		frag = null;
		super.onDestroy();
	}
}
