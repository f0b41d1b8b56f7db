/*
 * Sharpens by comparing each pixel with a blurred copy from the Gaussian parent and pushing each
 * colour channel further from the blur where the two differ by at least threshold.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;

/**
 * Unsharp mask: where a channel differs from its blur (radius 2 pixels) by at least threshold
 * (0..255), the difference is added amount times. Alpha is kept.
 */
public class UnsharpFilter extends GaussianFilter {

	private final int threshold;
	private final float amount;

	public UnsharpFilter(int threshold, float amount, ProgressEvents event) {
		super(2, event);
		this.threshold = threshold;
		this.amount = amount;
	}

	@Override
	protected int[] filterPixels(int w, int h, int[] in) {
		int[] blur = super.filterPixels(w, h, in);
		for (int i = 0; i < in.length; i++) {
			// blur[i] is read into q before it is overwritten, so the blurred array doubles as the
			// output.
			int p = in[i], q = blur[i];
			blur[i] = pack(p >>> 24, sharpen((p >> 16) & 0xff, (q >> 16) & 0xff), sharpen((p >> 8) & 0xff, (q >> 8) & 0xff), sharpen(p & 0xff, q & 0xff));
		}
		return blur;
	}

	private float sharpen(int c, int blurred) {
		int d = c - blurred;
		// Example: channel 200, blur 180, threshold 10, amount 0.5 gives 200 + 0.5*20 = 210; a
		// difference under threshold leaves the channel as it is, so small variations are not
		// amplified.
		return Math.abs(d) >= threshold ? c + amount * d : c;
	}
}
