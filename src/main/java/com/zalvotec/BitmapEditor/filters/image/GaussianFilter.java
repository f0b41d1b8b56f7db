/*
 * Blurs with a separable normalised Gaussian kernel. blur is static so other filters reuse it on
 * their own pixel arrays.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;

/**
 * Gaussian blur. The radius (pixels) is where the kernel ends; sigma is half of it, so the kernel
 * spans three sigmas each side.
 */
public class GaussianFilter extends AbstractConvolveFilter {

	protected final float radius;

	public GaussianFilter(float radius, ProgressEvents event) {
		super(event);
		this.radius = radius;
	}

	@Override
	protected int[] filterPixels(int w, int h, int[] in) {
		return blur(in, w, h, radius * getOrigZoom());
	}

	/** Blurs the premultiplied pixels by radius r, horizontally then vertically. */
	static int[] blur(int[] in, int w, int h, float r) {
		// Radii under half a pixel return the input array itself, not a copy.
		if (r < 0.5f)
			return in;
		float sigma = r / 2;
		// The kernel reaches 1.5 r, that is 3 sigma, each side; r = 4 gives sigma 2 and 13 taps.
		int half = (int) Math.ceil(r * 1.5f);
		float[] k = new float[2 * half + 1];
		float sum = 0;
		for (int i = -half; i <= half; i++)
			sum += k[i + half] = (float) Math.exp(-i * i / (2 * sigma * sigma));
		// Weights are divided by their sum so flat areas keep their value.
		for (int i = 0; i < k.length; i++)
			k[i] /= sum;
		return convolve(convolve(in, w, h, k, k.length, 1), w, h, k, 1, k.length);
	}
}
