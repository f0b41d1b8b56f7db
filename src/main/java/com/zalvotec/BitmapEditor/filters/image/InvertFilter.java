/*
 * XOR flips each colour byte to 255 minus itself, so red 40 becomes 215; alpha is untouched.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;

/**
 * Inverts the colour channels of each pixel; alpha is kept.
 */
public class InvertFilter extends AbstractPointFilter {

	public InvertFilter(ProgressEvents event) {
		super(event);
	}

	@Override
	public int filterRGB(int x, int y, int rgb) {
		return rgb ^ 0x00ffffff;
	}
}
