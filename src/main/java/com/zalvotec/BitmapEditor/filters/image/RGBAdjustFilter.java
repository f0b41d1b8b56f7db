/*
 * A point filter: each channel is multiplied by its stored factor, rounded and clamped to 0..255,
 * and alpha is kept.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;

/**
 * Scales the red, green and blue channels by 1 + r, 1 + g, 1 + b (each -1..1, 0 = unchanged).
 */
public class RGBAdjustFilter extends AbstractPointFilter {

	private final float r, g, b;

	public RGBAdjustFilter(float r, float g, float b, ProgressEvents event) {
		super(event);
		this.r = 1 + r;
		this.g = 1 + g;
		this.b = 1 + b;
	}

	@Override
	public int filterRGB(int x, int y, int rgb) {
		// Example: red 200 with r = 0.5 gives 200 * 1.5 = 300, clamped to 255; r = -1 turns the
		// channel off.
		int nr = ImageMath.clamp(Math.round(((rgb >> 16) & 0xff) * r), 0, 255);
		int ng = ImageMath.clamp(Math.round(((rgb >> 8) & 0xff) * g), 0, 255);
		int nb = ImageMath.clamp(Math.round((rgb & 0xff) * b), 0, 255);
		return (rgb & 0xff000000) | (nr << 16) | (ng << 8) | nb;
	}
}
