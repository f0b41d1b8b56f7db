/*
 * Compares each pixel's brightness with a threshold stored on the 0 to 255 scale and picks one of
 * two colours.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;

/**
 * Pixels whose brightness reaches threshold (0..1) become lightColor, the others darkColor; the
 * source alpha scales the colour's alpha.
 */
public class ThresholdFilter extends AbstractPointFilter {

	private final float threshold;
	private final int lightColor, darkColor;

	public ThresholdFilter(float threshold, int lightColor, int darkColor, ProgressEvents event) {
		super(event);
		this.threshold = threshold * 255;
		this.lightColor = lightColor;
		this.darkColor = darkColor;
	}

	@Override
	public int filterRGB(int x, int y, int rgb) {
		int c = ImageMath.brightness(rgb) >= threshold ? lightColor : darkColor;
		// The output alpha is the product of the two alphas: colour alpha 255 on source alpha 128
		// gives 128.
		return ((c >>> 24) * (rgb >>> 24) / 255 << 24) | (c & 0xffffff);
	}
}
