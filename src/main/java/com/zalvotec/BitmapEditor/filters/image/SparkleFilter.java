/*
 * The constructor fixes each ray's random length, seeded with the ray count so the pattern is
 * repeatable. setDimensions sets the centre, radius and ray width in layer pixels, and filterRGB
 * then lights each pixel. setDimensions must run before filterRGB.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;

import java.util.Random;

/**
 * Adds a star burst of color centred at (centerX, centerY) (fractions of the layer): rays evenly
 * spaced round the centre reaching radius (a fraction of the shorter side), each shortened at
 * random by up to randomness percent, plus a core glow; amount (0..100) is the strength.
 */
public class SparkleFilter extends AbstractPointFilter {

	private final int color, rays;
	private final float amount, centerX, centerY, radius;
	private final float[] lengths;
	private float cx, cy, r, rayWidth;

	public SparkleFilter(int color, int randomness, int amount, int rays, float centerX, float centerY, float radius, ProgressEvents event) {
		super(event);
		this.color = color;
		this.rays = Math.max(1, rays);
		this.amount = amount / 100f;
		this.centerX = centerX;
		this.centerY = centerY;
		this.radius = radius;
		lengths = new float[this.rays];
		Random random = new Random(this.rays);
		for (int i = 0; i < this.rays; i++)
			lengths[i] = 1 - randomness / 100f * random.nextFloat();
	}

	@Override
	public void setDimensions(int width, int height) {
		cx = centerX * getOrigWidth(width);
		cy = centerY * getOrigHeight(height);
		r = Math.max(1, radius * getOrigSize(width, height));
		rayWidth = 1.5f * Math.max(1, getOrigZoom());
	}

	@Override
	public int filterRGB(int x, int y, int rgb) {
		float dx = x + 0.5f - cx, dy = y + 0.5f - cy;
		float d = (float) Math.sqrt(dx * dx + dy * dy);
		if (d >= r)
			return rgb;
		// u counts rays round the circle, offset by one turn so it is never negative. atan2 gives
		// -pi to pi, so u runs from rays / 2 to 3 * rays / 2, and the modulo below turns k into a
		// ray index.
		float u = (float) ((Math.atan2(dy, dx) / (2 * Math.PI) + 1) * rays);
		int k = Math.round(u);
		// perp is the pixel's distance from the nearest ray's line; it is compared with rayWidth
		// to give the ray its soft width.
		float perp = d * (float) Math.abs(Math.sin((u - k) * 2 * Math.PI / rays));
		float len = r * lengths[k % rays];
		float i = d < len ? (1 - d / len) * Math.max(0, 1 - perp / rayWidth) : 0;
		// The core glow fades out at a tenth of the radius.
		float core = Math.max(0, 1 - d / (r * 0.1f));
		return FlareFilter.add(rgb, color, Math.min(1, amount * (i + core * core)));
	}
}
