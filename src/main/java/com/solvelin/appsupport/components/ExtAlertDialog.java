/*
 * Subclasses the platform AlertDialog to give it a public constructor and a Builder subclass;
 * neither adds behaviour.
 */
package com.solvelin.appsupport.components;

import android.app.AlertDialog;
import android.content.Context;

/**
 * An alert dialog in the theme of its context (with a public constructor), and its builder.
 */
public class ExtAlertDialog extends AlertDialog {

	public ExtAlertDialog(Context context) {
		super(context);
	}

	public static class Builder extends AlertDialog.Builder {
		public Builder(Context context) {
			super(context);
		}
	}
}
