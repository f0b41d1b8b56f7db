/*
 * filterRGB computes noise per pixel in unzoomed layer coordinates, so the texture stays put at
 * any zoom. The zoom is set by setDimensions. The noise is mapped to a colour between startColor
 * and endColor, which is then combined with the pixel.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;

/**
 * Fractal noise texture coloured from startColor to endColor and combined with the image by a
 * PixelUtils operation. scale is the feature size in pixels, stretched by stretch along the
 * direction turned by angle (radians); turbulence is the octave count (at least 1); amount
 * (0..10) is the contrast.
 */
public class TextureFilter extends AbstractPointFilter {

	private final int operation, startColor, endColor;
	private final float amount, scale, stretch, turbulence, cos, sin;
	private float zoom = 1;

	public TextureFilter(float amount, int operation, float scale, float stretch, float angle, float turbulence, int startColor, int endColor,
		ProgressEvents event) {
		super(event);
		this.amount = amount;
		this.operation = operation;
		// The lower limits keep the divisions in filterRGB away from zero.
		this.scale = Math.max(scale, 0.01f);
		this.stretch = Math.max(stretch, 0.01f);
		this.cos = (float) Math.cos(angle);
		this.sin = (float) Math.sin(angle);
		this.turbulence = Math.max(1, turbulence);
		this.startColor = startColor;
		this.endColor = endColor;
	}

	@Override
	public void setDimensions(int width, int height) {
		zoom = getOrigZoom();
	}

	@Override
	public int filterRGB(int x, int y, int rgb) {
		float ux = x / zoom, uy = y / zoom;
		float n = ImageMath.turbulence((ux * cos + uy * sin) / scale, (uy * cos - ux * sin) / (scale * stretch), turbulence, false);
		// With amount 1, noise from -1 to 1 maps to 0 to 1. With amount 2, the ends are reached at
		// noise ±0.5, and values beyond are clamped.
		int c = ImageMath.mixColors(ImageMath.clamp(0.5f + 0.5f * amount * n, 0, 1), startColor, endColor);
		return PixelUtils.combinePixels(c, rgb, operation);
	}
}
