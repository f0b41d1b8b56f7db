/*
 * Keys out one colour. The constructor converts color to hue, saturation and brightness once.
 * filterRGB converts each pixel the same way and compares the three components.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;

/**
 * Makes transparent every pixel whose hue, saturation and brightness all lie within hTolerance,
 * sTolerance and bTolerance (0..1) of those of color. Hue distance goes round the colour circle,
 * so a hue tolerance of 0.5 accepts every hue.
 */
public class ChromaKeyFilter extends AbstractPointFilter {

	private final float hTolerance, sTolerance, bTolerance;
	private final float[] key;

	public ChromaKeyFilter(float hTolerance, float sTolerance, float bTolerance, int color, ProgressEvents event) {
		super(event);
		this.hTolerance = hTolerance;
		this.sTolerance = sTolerance;
		this.bTolerance = bTolerance;
		key = PixelUtils.rgbToHsb((color >> 16) & 0xff, (color >> 8) & 0xff, color & 0xff);
	}

	@Override
	public int filterRGB(int x, int y, int rgb) {
		float[] hsb = PixelUtils.rgbToHsb((rgb >> 16) & 0xff, (rgb >> 8) & 0xff, rgb & 0xff);
		// Hue wraps around, so 0.95 against 0.05 gives dh 0.9 and a circular distance of min(0.9,
		// 0.1) = 0.1.
		float dh = Math.abs(hsb[0] - key[0]);
		// A match keeps the colour bits and clears only the alpha.
		if (Math.min(dh, 1 - dh) <= hTolerance && Math.abs(hsb[1] - key[1]) <= sTolerance && Math.abs(hsb[2] - key[2]) <= bTolerance)
			return rgb & 0xffffff;
		return rgb;
	}
}
