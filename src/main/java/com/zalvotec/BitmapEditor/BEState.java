/*
 * Activity state type that adds nothing to BaseActivityState apart from its serialVersionUID.
 */
package com.zalvotec.BitmapEditor;

import com.solvelin.appsupport.activity.BaseActivityState;

public class BEState extends BaseActivityState {

    private static final long serialVersionUID = -7607978067744738656L;

}
