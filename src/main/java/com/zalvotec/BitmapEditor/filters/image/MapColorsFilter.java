/*
 * Replaces pixels by exact 32-bit comparison, so a pixel differing from oldColor only in alpha is
 * left as it is.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;

/**
 * Replaces every pixel equal to oldColor (ARGB) by newColor.
 */
public class MapColorsFilter extends AbstractPointFilter {

	private final int oldColor, newColor;

	public MapColorsFilter(int oldColor, int newColor, ProgressEvents event) {
		super(event);
		this.oldColor = oldColor;
		this.newColor = newColor;
	}

	@Override
	public int filterRGB(int x, int y, int rgb) {
		return rgb == oldColor ? newColor : rgb;
	}
}
