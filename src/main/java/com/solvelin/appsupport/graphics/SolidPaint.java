/*
 * Sets up a Paint with one colour that fills by default, with chainable switches to anti-aliasing
 * or to outline drawing.
 */
package com.solvelin.appsupport.graphics;

import android.graphics.Paint;

/**
 * A filling Paint of one colour.
 */
public class SolidPaint extends Paint
{
	public SolidPaint(int color)
	{
		setColor(color);
		setStyle(Style.FILL);
	}

	public SolidPaint antialiased()
	{
		setAntiAlias(true);
		return this;
	}

	/** Switches to outline drawing with the given line width. */
	public SolidPaint setStroke(float width)
	{
		setStyle(Style.STROKE);
		setStrokeWidth(width);
		return this;
	}
}
