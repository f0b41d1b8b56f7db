/*
 * A button for XML layouts that uses AppCompat's theme tinting; it has only the inflation
 * constructor, so code cannot create it from a Context alone.
 */
package com.solvelin.appsupport.components;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/**
 * The Button of the app's layouts, tinted from the theme like the AppCompat widgets.
 */
public class ButtonExt extends AppCompatButton {
	public ButtonExt(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
