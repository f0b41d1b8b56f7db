/*
 * One flag on top of the base activity state: whether the activity came from saved state.
 */
package com.solvelin.appsupport.activity.tabbed;

import com.solvelin.appsupport.activity.state.BaseActivityState;

/**
 * State of a TabbedBaseActivity.
 */
public class TabbedBaseActivityState extends BaseActivityState {
	private static final long serialVersionUID = 1L;

	/** true when the activity was restored from its saved state */
	public boolean recreated = false;
}
