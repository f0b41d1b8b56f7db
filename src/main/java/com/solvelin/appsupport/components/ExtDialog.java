/*
 * A plain Dialog created with an explicit theme resource id, and nothing more.
 */
package com.solvelin.appsupport.components;

import android.app.Dialog;
import android.content.Context;

/**
 * A plain dialog in the given theme.
 */
public class ExtDialog extends Dialog {

	public ExtDialog(Context context, int themeResId) {
		super(context, themeResId);
	}
}
