/*
 * Navigation drawer fragment. When its container is the DrawerLayout, onCreateView sizes it as a
 * start-edge drawer, gives it a background and keeps that layout; otherwise init() looks up
 * R.id.drawer_layout in the activity. listenItem() wires a view's clicks so that selectItem()
 * closes the drawer and passes the id to the activity. openDrawer and closeDrawer do nothing until
 * both the drawer layout and the root view exist.
 */
package com.solvelin.appsupport.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.helper.AH;

/**
 * The navigation drawer of an activity (in its R.id.drawer_layout). A listened item click is
 * passed to the activity's onDrawerItemSelected() and closes the drawer.
 */
public abstract class BaseDrawerFragment<ACT extends BaseActivity<?, ?, ?>> extends Fragment {

	public ACT activity;
	public View fragRootLayout;
	protected DrawerLayout drawerLayout;

	public abstract int getFragmentLayoutId();

	@Override
	@SuppressWarnings("unchecked")
	public void onAttach(@NonNull Context context) {
		activity = (ACT) context;
		super.onAttach(context);
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		fragRootLayout = inflater.inflate(getFragmentLayoutId(), container, false);
		if (container instanceof DrawerLayout) {
			// A drawer slides in from the start edge, at most 320dp wide.
			int width = Math.min(AH.px(activity, 320), activity.getResources().getDisplayMetrics().widthPixels - AH.px(activity, 56));
			fragRootLayout.setLayoutParams(new DrawerLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START));
			// A layout that has its own background keeps it; otherwise the theme's colorBackground
			// stops the content showing through.
			if (fragRootLayout.getBackground() == null)
				fragRootLayout.setBackgroundColor(AH.getCurrentThemeAttrColor(activity, android.R.attr.colorBackground));
			drawerLayout = (DrawerLayout) container;
		}
		// init() runs after drawerLayout may already be set, so its activity lookup only happens
		// when the container was not the DrawerLayout.
		init();
		return fragRootLayout;
	}

	/** called when the view is created; subclasses set up their fields first */
	public void init() {
		if (drawerLayout == null)
			drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
	}

	protected boolean canOpenDrawerOnAppStart() {
		// Returns true by default; subclasses override it.
		return true;
	}

	public void openDrawer() {
		if (drawerLayout != null && fragRootLayout != null)
			drawerLayout.openDrawer(fragRootLayout);
	}

	public void closeDrawer() {
		if (drawerLayout != null && fragRootLayout != null)
			drawerLayout.closeDrawer(fragRootLayout);
	}

	/** the drawer item was chosen: closes the drawer and tells the activity */
	public void selectItem(int id) {
		closeDrawer();
		activity.onDrawerItemSelected(id);
	}

	/** makes a click on the view of the given id select that item */
	public void listenItem(final int id) {
		// Must be called after onCreateView has set fragRootLayout; an id that is not in the
		// layout is ignored.
		View v = fragRootLayout.findViewById(id);
		if (v != null)
			v.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					// The resource entry name is logged, for example "click actionSettings".
					logDrawerSelected("click " + getResources().getResourceEntryName(id));
					selectItem(id);
				}
			});
	}

	/** hook for logging a drawer action */
	public void logDrawerSelected(String where) {
	}
}
