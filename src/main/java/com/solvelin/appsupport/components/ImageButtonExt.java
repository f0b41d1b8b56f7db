/*
 * An image button for XML layouts with AppCompat's theme tinting; it has only the inflation
 * constructor.
 */
package com.solvelin.appsupport.components;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

/**
 * The ImageButton of the app's layouts, tinted from the theme like the AppCompat widgets.
 */
public class ImageButtonExt extends AppCompatImageButton {
	public ImageButtonExt(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
