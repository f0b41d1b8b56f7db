/*
 * Blurs the pixels through the GaussianFilter parent with a fixed radius of 4. It then adds the
 * blurred channels times 4 x amount to the original ones, keeping the original alpha.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;

/**
 * Adds a blurred copy of the image onto itself, weighted 4 x amount (amount 0..2, so 0.25 adds it
 * once), as the TextureEditor glow does. Alpha is kept.
 */
public class GlowFilter extends GaussianFilter {

	private final float amount;

	public GlowFilter(float amount, ProgressEvents event) {
		super(4, event);
		this.amount = amount;
	}

	@Override
	protected int[] filterPixels(int w, int h, int[] in) {
		// The parent scales the radius by getOrigZoom.
		int[] blur = super.filterPixels(w, h, in);
		// amount 0.5 gives f = 2, so a blurred red of 50 adds 100.
		float f = 4 * amount;
		for (int i = 0; i < in.length; i++) {
			int p = in[i], q = blur[i];
			blur[i] = pack(p >>> 24, ((p >> 16) & 0xff) + f * ((q >> 16) & 0xff), ((p >> 8) & 0xff) + f * ((q >> 8) & 0xff), (p & 0xff) + f * (q & 0xff));
		}
		return blur;
	}
}
