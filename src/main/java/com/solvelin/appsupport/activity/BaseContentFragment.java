/*
 * Base content fragment that takes its host activity, context and application in onAttach,
 * inflates its layout in onCreateView, and finishes setup when the activity calls
 * onInitFinished(). The activity hands it the options menus before calling inflateMenu() and
 * forwards drawer selections to it. The settings item is passed back to the activity.
 */
package com.solvelin.appsupport.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.solvelin.appsupport.R;

/**
 * The content fragment of a ContentBaseActivity: it inflates its layout, fills the activity's menu
 * and gets the drawer's item selections.
 */
public abstract class BaseContentFragment<APP extends BaseApplication, ACT extends BaseActivity<?, ?, ?>> extends Fragment {

	public ACT activity;
	public APP app;
	public Context ct;
	/** the activity's options menu, set before inflateMenu() */
	public Menu menu, menu_2;
	public View fragRootLayout;
	/**
	 * initialised becomes true in onInitFinished(). initialisedFirstTime is true while the view of
	 * an already initialised (retained) fragment is created again.
	 */
	public boolean initialised = false, initialisedFirstTime = false;
	public boolean exiting = false;

	public abstract int getFragmentLayoutId();

	@Override
	@SuppressWarnings("unchecked")
	public void onAttach(@NonNull Context context) {
		// The cast throws ClassCastException if the host is not an ACT; the fields are set before
		// super.onAttach runs.
		activity = (ACT) context;
		ct = context;
		app = (APP) activity.app;
		super.onAttach(context);
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		initialisedFirstTime = initialised;
		createView(inflater, container);
		return fragRootLayout;
	}

	protected void createView(LayoutInflater inflater, ViewGroup container) {
		fragRootLayout = inflater.inflate(getFragmentLayoutId(), container, false);
	}

	/** Called once the activity and this fragment are set up. */
	protected void onInitFinished() {
		initialised = true;
		// Finishing initialisation also refreshes the activity's ad.
		updateAd();
	}

	/** Adds this fragment's items to {@code menu}. */
	protected void inflateMenu() {
	}

	protected void updateAd() {
		// This is skipped when the activity has no ad manager.
		if (activity.adManager != null)
			activity.adManager.updateAd();
	}

	protected boolean isFinishing() {
		// Returns true once exiting is set, before attachment, or while the activity finishes.
		return exiting || activity == null || activity.isFinishing();
	}

	public int getAdCode(boolean onClose) {
		// ContentBaseActivity.getAdCode delegates here; the base returns 0.
		return 0;
	}

	public void onDrawerItemSelected(int itemId) {
		// Only the settings item is handled here; subclasses handle the rest.
		if (itemId == R.id.actionSettings)
			activity.openSettings();
	}

	public void handleProcessError(Throwable e) {
		activity.handleProcessError(e);
	}
}
