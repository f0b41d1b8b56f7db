/*
 * The noise depends only on the layer pixel and fixed seeds, so the same pixel gets the same noise
 * at every zoom and on every run. Seed 10 decides whether a pixel is touched at all, and seeds 11
 * to 13 drive the red, green and blue offsets.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;

/**
 * Adds random noise to a share density (0..1) of the pixels: distribution 0 Gaussian with standard
 * deviation amount / 2, 1 uniform within +-amount (amount 0..100 channel levels); monochrome adds
 * the same value to all channels. The pattern is fixed per layer pixel.
 */
public class NoiseFilter extends AbstractPointFilter {

	private final int amount, distribution;
	private final boolean monochrome;
	private final float density;
	private float zoom = 1;

	public NoiseFilter(int amount, int distribution, boolean monochrome, float density, ProgressEvents event) {
		super(event);
		this.amount = amount;
		this.distribution = distribution;
		this.monochrome = monochrome;
		this.density = density;
	}

	@Override
	public void setDimensions(int width, int height) {
		zoom = getOrigZoom();
	}

	@Override
	public int filterRGB(int x, int y, int rgb) {
		// Screen coordinates are divided by the zoom taken in setDimensions (1 until then) to get
		// the whole layer pixel.
		int px = (int) (x / zoom), py = (int) (y / zoom);
		if (ImageMath.random(px, py, 10) >= density)
			return rgb;
		int r = add((rgb >> 16) & 0xff, px, py, 11);
		// In monochrome mode, green and blue get the same offset red received, measured before
		// clamping.
		int g = monochrome ? ((rgb >> 8) & 0xff) + r - ((rgb >> 16) & 0xff) : add((rgb >> 8) & 0xff, px, py, 12);
		int b = monochrome ? (rgb & 0xff) + r - ((rgb >> 16) & 0xff) : add(rgb & 0xff, px, py, 13);
		return (rgb & 0xff000000) | (ImageMath.clamp(r, 0, 255) << 16) | (ImageMath.clamp(g, 0, 255) << 8) | ImageMath.clamp(b, 0, 255);
	}

	private int add(int c, int x, int y, int seed) {
		float u = ImageMath.random(x, y, seed);
		// Gaussian noise uses the Box-Muller transform on two uniforms, the second from seed + 10,
		// and the 1e-7 floor keeps log away from 0. For uniform noise, amount 20 and u = 0.75 give
		// +10.
		float n = distribution == 0
			? amount / 2f * (float) (Math.sqrt(-2 * Math.log(Math.max(u, 1e-7f))) * Math.cos(2 * Math.PI * ImageMath.random(x, y, seed + 10)))
			: amount * (2 * u - 1);
		return c + Math.round(n);
	}
}
