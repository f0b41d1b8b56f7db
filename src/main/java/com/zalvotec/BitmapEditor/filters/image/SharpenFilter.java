/*
 * Builds the sharpen kernel once in the constructor and hands it to convolve on every render.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;

/**
 * Sharpens with a 3 x 3 kernel: each pixel gains amount (0..20) times its difference from its four
 * neighbours.
 */
public class SharpenFilter extends AbstractConvolveFilter {

	private final float[] kernel;

	public SharpenFilter(float amount, ProgressEvents event) {
		super(event);
		float a = -amount;
		// The weights sum to 1 for any amount, so flat areas keep their colour. For example,
		// amount 1 gives a centre of 5 and four -1s.
		kernel = new float[] { 0, a, 0, a, 1 + 4 * amount, a, 0, a, 0 };
	}

	@Override
	protected int[] filterPixels(int w, int h, int[] in) {
		return convolve(in, w, h, kernel, 3, 3);
	}
}
