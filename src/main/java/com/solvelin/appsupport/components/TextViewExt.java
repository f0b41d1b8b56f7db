/*
 * Only forwards the XML-inflation constructor to AppCompatTextView and adds no behavior of its
 * own.
 */
package com.solvelin.appsupport.components;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * The TextView of the app's layouts, tinted from the theme like the AppCompat widgets.
 */
public class TextViewExt extends AppCompatTextView {
	public TextViewExt(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
