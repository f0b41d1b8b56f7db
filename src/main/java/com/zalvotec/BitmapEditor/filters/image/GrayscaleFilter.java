/*
 * Replaces each pixel's red, green and blue with one weighted sum of them, keeping alpha; the
 * constructor picks the weight row once.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;

/**
 * Turns each pixel grey. composition: 0 average of the channels, 1 intensity (Rec. 709 luminance),
 * 2 NTSC luma, 3/4/5 the red/green/blue channel.
 */
public class GrayscaleFilter extends AbstractPointFilter {

	private static final float[][] WEIGHTS = { { 1 / 3f, 1 / 3f, 1 / 3f }, { 0.2126f, 0.7152f, 0.0722f }, { 0.299f, 0.587f, 0.114f }, { 1, 0, 0 },
		{ 0, 1, 0 }, { 0, 0, 1 } };

	private final float[] w;

	public GrayscaleFilter(int composition, ProgressEvents event) {
		super(event);
		// Out-of-range composition values are clamped to the nearest row instead of failing.
		w = WEIGHTS[ImageMath.clamp(composition, 0, WEIGHTS.length - 1)];
	}

	@Override
	public int filterRGB(int x, int y, int rgb) {
		// min keeps the rounded sum within one byte.
		int g = Math.min(255, Math.round(w[0] * ((rgb >> 16) & 0xff) + w[1] * ((rgb >> 8) & 0xff) + w[2] * (rgb & 0xff)));
		// Multiplying by 0x010101 copies g into all three channel bytes.
		return (rgb & 0xff000000) | (g * 0x010101);
	}
}
