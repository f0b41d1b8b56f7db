/*
 * Turns premultiplied ARGB pixels back into straight colour, one packed pixel at a time in
 * filterRGB.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;

/**
 * Divides the colour channels of each pixel by its alpha; transparent pixels are kept.
 */
public class UnpremultiplyFilter extends AbstractPointFilter {

	public UnpremultiplyFilter(ProgressEvents event) {
		super(event);
	}

	@Override
	public int filterRGB(int x, int y, int rgb) {
		// The unsigned shift gives alpha 0..255; a zero alpha returns the pixel unchanged, since
		// dividing by it would throw.
		int a = rgb >>> 24;
		if (a == 0)
			return rgb;
		// Each channel is scaled by 255/a and clamped: red 64 with alpha 128 becomes 64*255/128 =
		// 127, and a channel above its alpha would pass 255 without the clamp.
		return (a << 24) | (Math.min(255, ((rgb >> 16) & 0xff) * 255 / a) << 16) | (Math.min(255, ((rgb >> 8) & 0xff) * 255 / a) << 8)
			| Math.min(255, (rgb & 0xff) * 255 / a);
	}
}
