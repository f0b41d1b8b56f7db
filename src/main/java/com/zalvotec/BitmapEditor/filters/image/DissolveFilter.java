/*
 * Multiplies each pixel's alpha by a keep factor drawn from a per-pixel random value, leaving the
 * colour bytes alone. setDimensions stores getOrigZoom so the random lookup uses coordinates
 * divided by it.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;

/**
 * Randomly knocks pixels out: a share density (0..1) of the pixels is kept; softness (0..1) turns
 * the cut into partial transparency. The pattern is fixed per layer pixel.
 */
public class DissolveFilter extends AbstractPointFilter {

	private final float density, softness;
	private float zoom = 1;

	public DissolveFilter(float density, float softness, ProgressEvents event) {
		super(event);
		this.density = density;
		this.softness = softness;
	}

	@Override
	public void setDimensions(int width, int height) {
		zoom = getOrigZoom();
	}

	@Override
	public int filterRGB(int x, int y, int rgb) {
		float r = ImageMath.random((int) (x / zoom), (int) (y / zoom), 1);
		// With softness, k ramps linearly around density: density 0.5, softness 0.2 and r 0.45
		// give 0.5 + 0.05 / 0.2 = 0.75; without it, k is 0 or 1.
		float k = softness > 0 ? ImageMath.clamp(0.5f + (density - r) / softness, 0, 1) : r < density ? 1 : 0;
		// Adding 0.5 rounds the scaled alpha to the nearest integer.
		return ((int) ((rgb >>> 24) * k + 0.5f) << 24) | (rgb & 0xffffff);
	}
}
