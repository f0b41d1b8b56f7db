/*
 * transformSpace turns amount and scale into pixels from the layer's size. transformInverse then
 * offsets each pixel by noise sampled in coordinates rotated by angle. Edges are clamped, so a
 * pixel pushed off the image takes the nearest edge colour.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.Rectangle;

/**
 * Seen through moving water: pixels are moved by up to amount (fraction of the shorter side) by
 * fractal noise with grain scale (fraction of the shorter side), stretched by stretch along the
 * direction angle (radians). turbulence is the number of noise octaves and time moves the noise.
 */
public class SwimFilter extends AbstractTransformFilter {

	private final float amount, scale, stretch, cos, sin, turbulence, time;
	private float a, s;

	public SwimFilter(float amount, float scale, float stretch, float angle, float turbulence, float time, ProgressEvents event) {
		super(event);
		this.amount = amount;
		this.scale = scale;
		this.stretch = stretch;
		this.cos = (float) Math.cos(angle);
		this.sin = (float) Math.sin(angle);
		this.turbulence = turbulence;
		this.time = time;
		edgeAction = EDGE_CLAMP;
	}

	@Override
	protected void transformSpace(Rectangle rect) {
		float size = getOrigSize(rect.width, rect.height);
		a = amount * size;
		s = scale * size;
	}

	@Override
	protected void transformInverse(int x, int y, float[] out) {
		// u runs along the angle and is also divided by stretch, so the noise is longer in that
		// direction.
		float u = (x * cos + y * sin) / (s * stretch);
		float v = (y * cos - x * sin) / s;
		out[0] = x + a * ImageMath.turbulence(u, v + time, turbulence, false);
		// The second sample is shifted by 7.7 in u and runs time backwards, so x and y get
		// different noise.
		out[1] = y + a * ImageMath.turbulence(u + 7.7f, v - time, turbulence, false);
	}
}
