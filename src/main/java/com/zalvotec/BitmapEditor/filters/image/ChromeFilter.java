/*
 * Runs the LightFilter pass with fixed settings on a grey surface colour. It then reshapes every
 * channel of the lit result with an exposure curve and blends the original image toward it by
 * amount.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;

/**
 * Chrome: the image brightness lights a grey metal surface (LightFilter); each channel of that
 * goes through the exposure curve 1 - e^(-v * exposure) and is mixed into the image by amount.
 */
public class ChromeFilter extends LightFilter {

	private final float amount;
	private final float exposure;

	public ChromeFilter(float amount, float exposure, ProgressEvents event) {
		super(2, 1, 0, 10000, 1, 0, 0xff909090, event);
		this.amount = amount;
		this.exposure = exposure;
	}

	@Override
	protected int[] filterPixels(int w, int h, int[] in) {
		int[] out = super.filterPixels(w, h, in);
		// The curve is rebuilt on every call; e.g. exposure 1 maps 255 to round(255 * (1 - e^-1))
		// = 161, and exposure 3 maps it to 242.
		int[] curve = new int[256];
		for (int v = 0; v < 256; v++)
			curve[v] = Math.round(255 * (1 - (float) Math.exp(-v / 255f * exposure)));
		for (int i = 0; i < out.length; i++) {
			// Keeps the lit pixel's alpha while the loop replaces blue, green and red through the
			// curve.
			int lit = out[i] & 0xff000000;
			for (int s = 0; s < 24; s += 8)
				lit |= curve[(out[i] >> s) & 0xff] << s;
			out[i] = ImageMath.mixColors(amount, in[i], lit);
		}
		return out;
	}
}
