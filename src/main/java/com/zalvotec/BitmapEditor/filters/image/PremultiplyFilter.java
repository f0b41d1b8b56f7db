/*
 * A point filter whose filterRGB scales each colour channel by the pixel's own alpha and keeps
 * alpha.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;

/**
 * Multiplies the colour channels of each pixel by its alpha.
 */
public class PremultiplyFilter extends AbstractPointFilter {

	public PremultiplyFilter(ProgressEvents event) {
		super(event);
	}

	@Override
	public int filterRGB(int x, int y, int rgb) {
		int a = rgb >>> 24;
		// Example: 200 at alpha 128 becomes 100; opaque pixels are unchanged.
		return (a << 24) | ((((rgb >> 16) & 0xff) * a / 255) << 16) | ((((rgb >> 8) & 0xff) * a / 255) << 8) | ((rgb & 0xff) * a / 255);
	}
}
