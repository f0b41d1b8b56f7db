/*
 * XOR flips the alpha byte to 255 minus itself, so opaque becomes transparent and alpha 64 becomes
 * 191.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;

/**
 * Inverts the alpha of each pixel; the colour is kept.
 */
public class InvertAlphaFilter extends AbstractPointFilter {

	public InvertAlphaFilter(ProgressEvents event) {
		super(event);
	}

	@Override
	public int filterRGB(int x, int y, int rgb) {
		return rgb ^ 0xff000000;
	}
}
