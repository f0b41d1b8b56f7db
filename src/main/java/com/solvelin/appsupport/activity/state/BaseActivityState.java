/*
 * A serializable subclass of the older BaseActivityState under the same simple name; it adds only
 * a fixed serialVersionUID.
 */
package com.solvelin.appsupport.activity.state;

/**
 * The activity state of the newer activities; kept in the saved-instance bundle.
 */
public class BaseActivityState extends com.solvelin.appsupport.activity.BaseActivityState {
	private static final long serialVersionUID = 1L;
}
