/*
 * Gives each pixel a flare intensity built from three terms and adds the flare colour by that
 * amount. setDimensions turns the fractional centre, radius and ring width into layer pixels.
 * filterRGB sums a quadratic glow that reaches zero at the radius, a triangular ring centred on
 * the radius and noise-shaped rays. It caps the total at 1 and passes it to add.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;

/**
 * Adds a lens flare of color centred at (centreX, centreY) (fractions of the layer), of radius a
 * fraction of the layer's shorter side: a glow of baseAmount (0..20), a ring at the radius
 * ringWidth (fraction of the shorter side) wide and ringAmount (0..1) strong, and rays of
 * rayAmount (0..20).
 */
public class FlareFilter extends AbstractPointFilter {

	private final int color;
	private final float ringWidth, baseAmount, ringAmount, rayAmount, centreX, centreY, radius;
	private float cx, cy, r, ring;

	public FlareFilter(int color, float ringWidth, float baseAmount, float ringAmount, float rayAmount, float centreX, float centreY, float radius,
		ProgressEvents event) {
		super(event);
		this.color = color;
		this.ringWidth = ringWidth;
		this.baseAmount = baseAmount;
		this.ringAmount = ringAmount;
		this.rayAmount = rayAmount;
		this.centreX = centreX;
		this.centreY = centreY;
		this.radius = radius;
	}

	@Override
	public void setDimensions(int width, int height) {
		cx = centreX * getOrigWidth(width);
		cy = centreY * getOrigHeight(height);
		float size = getOrigSize(width, height);
		// At least 1 pixel, since it divides the distance.
		r = Math.max(1, radius * size);
		ring = ringWidth * size;
	}

	@Override
	public int filterRGB(int x, int y, int rgb) {
		float dx = x + 0.5f - cx, dy = y + 0.5f - cy;
		float dist = (float) Math.sqrt(dx * dx + dy * dy);
		float d = dist / r;
		float fall = Math.max(0, 1 - d);
		// The 0.05 maps the 0..20 amount to 0..1: baseAmount 10 at half the radius gives 0.5 x
		// 0.25 = 0.125.
		float i = baseAmount * 0.05f * fall * fall;
		if (ring > 0)
			i += ringAmount * Math.max(0, 1 - Math.abs(dist - r) / ring);
		if (rayAmount > 0 && dist > 0) {
			// Noise is sampled by direction only, on a circle of radius 6, so it varies with angle
			// and each ray changes along its length only through fall; the fourth power sharpens
			// the rays.
			float n = 0.5f + 0.5f * ImageMath.noise2(6 * dx / dist, 6 * dy / dist);
			i += rayAmount * 0.05f * fall * n * n * n * n;
		}
		return add(rgb, color, Math.min(1, i));
	}

	/** rgb plus colour c at strength i (0..1), alpha raised to at least i. */
	static int add(int rgb, int c, float i) {
		// Zero or negative strength leaves rgb untouched.
		if (i <= 0)
			return rgb;
		// Raising alpha lets a flare show over transparent pixels.
		int a = Math.max(rgb >>> 24, (int) (i * 255));
		// Each channel sum is capped at 255.
		int r = Math.min(255, ((rgb >> 16) & 0xff) + (int) (i * ((c >> 16) & 0xff)));
		int g = Math.min(255, ((rgb >> 8) & 0xff) + (int) (i * ((c >> 8) & 0xff)));
		int b = Math.min(255, (rgb & 0xff) + (int) (i * (c & 0xff)));
		return (a << 24) | (r << 16) | (g << 8) | b;
	}
}
