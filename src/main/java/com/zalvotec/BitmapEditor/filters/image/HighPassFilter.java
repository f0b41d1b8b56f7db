/*
 * Runs the inherited Gaussian blur, then subtracts it from the original channel by channel,
 * reusing the blur array as the output.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;

/**
 * Keeps only the detail finer than radius (pixels): the image minus its Gaussian blur, around mid
 * grey. Alpha is kept.
 */
public class HighPassFilter extends GaussianFilter {

	public HighPassFilter(float radius, ProgressEvents event) {
		super(radius, event);
	}

	@Override
	protected int[] filterPixels(int w, int h, int[] in) {
		int[] blur = super.filterPixels(w, h, in);
		for (int i = 0; i < in.length; i++) {
			int p = in[i], q = blur[i];
			int a = p >>> 24;
			// Mid grey is scaled by alpha, giving 128 for an opaque pixel. For example, opaque red
			// 100 with a blurred red of 90 becomes 10 + 128 = 138, and each channel is capped at
			// the pixel's alpha.
			float grey = a * 128 / 255f;
			blur[i] = pack(a, Math.min(a, ((p >> 16) & 0xff) - ((q >> 16) & 0xff) + grey), Math.min(a, ((p >> 8) & 0xff) - ((q >> 8) & 0xff) + grey),
				Math.min(a, (p & 0xff) - (q & 0xff) + grey));
		}
		return blur;
	}
}
