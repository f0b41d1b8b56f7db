/*
 * Sets up an outline Paint with one colour and line width, and lets the style be changed, for
 * example to FILL_AND_STROKE, in a chain.
 */
package com.solvelin.appsupport.graphics;

import android.graphics.Paint;

/**
 * An outline Paint of one colour and line width.
 */
public class StrokePaint extends Paint
{
	public StrokePaint(int color, float width)
	{
		setColor(color);
		setStyle(Style.STROKE);
		setStrokeWidth(width);
	}

	public StrokePaint withStyle(Style style)
	{
		setStyle(style);
		return this;
	}
}
