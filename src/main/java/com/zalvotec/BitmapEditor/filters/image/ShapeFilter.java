/*
 * Builds a boolean mask of the shapes and measures each pixel's distance to the mask edge with
 * distanceToEdge. Those distances are normalised by the largest one and mapped through curve
 * before shade or grey writes the result. eachRow hands out rows, and each row writes only its own
 * entries of out while reading the shared d and in.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;

/**
 * Shades the shapes of the image by the distance from their edge. The shapes are the opaque
 * pixels (useAlpha) or the non-dark ones; the distance, over the largest one and times factor
 * (capped at 1), goes through the curve type (Linear, Circle up, Circle down, Smooth). With
 * invert the shading is reversed; with merge it darkens the image, otherwise it is drawn in grey.
 */
public class ShapeFilter extends AbstractWholeImageFilter {

	private final float factor;
	private final boolean useAlpha;
	private final int type;
	private final boolean invert;
	private final boolean merge;

	public ShapeFilter(float factor, boolean useAlpha, int type, boolean invert, boolean merge, ProgressEvents event) {
		super(event);
		this.factor = factor;
		this.useAlpha = useAlpha;
		this.type = type;
		this.invert = invert;
		this.merge = merge;
	}

	@Override
	protected int[] filterPixels(final int w, final int h, final int[] in) {
		boolean[] inside = new boolean[w * h];
		for (int i = 0; i < inside.length; i++)
			inside[i] = useAlpha ? in[i] >>> 24 >= 128 : ImageMath.brightness(in[i]) >= 128;
		final float[] d = distanceToEdge(inside, w, h);
		float max = 0;
		for (float v : d)
			max = Math.max(max, v);
		// When no distance is above zero, k is 0, so every pixel gets curve(type, 0) instead of a
		// division by zero. With factor 2, pixels reach the cap of 1 at half the largest distance.
		final float k = max > 0 ? factor / max : 0;
		final int[] out = new int[w * h];
		eachRow(w, h, y -> {
			for (int x = 0; x < w; x++) {
				int i = y * w + x;
				float v = curve(type, Math.min(1, d[i] * k));
				if (invert)
					v = 1 - v;
				int p = in[i];
				out[i] = merge ? shade(p, v) : grey(p, v);
			}
		});
		return out;
	}
}
