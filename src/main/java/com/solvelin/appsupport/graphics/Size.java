/*
 * Holds a width and height pair, taken from numbers or from a Rect's extent.
 */
package com.solvelin.appsupport.graphics;

import android.graphics.Rect;

public class Size
{
	public int width, height;

	public Size(int width, int height)
	{
		this.width = width;
		this.height = height;
	}

	public Size(Rect r)
	{
		this(r.width(), r.height());
	}

	public boolean isEmpty()
	{
		// True when either side is zero or negative.
		return width <= 0 || height <= 0;
	}
}
