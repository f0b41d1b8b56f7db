/*
 * Builds a fixed 3 x 3 kernel from amount and passes every image to the inherited convolve.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;

/**
 * Embossed relief lit from the top left: a 3 x 3 kernel adding amount (0.1..50) times the
 * difference between the lower-right and upper-left neighbours.
 */
public class BumpFilter extends AbstractConvolveFilter {

	private final float[] kernel;

	public BumpFilter(float amount, ProgressEvents event) {
		super(event);
		float a = amount;
		// Row-major weights that sum to 1 (three -a, three +a and a centre of 1), so flat areas
		// keep their colour and only slopes are lightened or darkened.
		kernel = new float[] { -a, -a, 0, -a, 1, a, 0, a, a };
	}

	@Override
	protected int[] filterPixels(int w, int h, int[] in) {
		return convolve(in, w, h, kernel, 3, 3);
	}
}
