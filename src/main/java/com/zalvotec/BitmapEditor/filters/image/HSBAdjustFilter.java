/*
 * Adjusts each pixel on its own: it converts the colour to hue, saturation and brightness, shifts
 * all three by fixed factors, converts back and keeps the alpha byte.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;

/**
 * Shifts hue by hFactor turns (0..1) and adds sFactor and bFactor (-1..1) to saturation and
 * brightness; 0 leaves each unchanged.
 */
public class HSBAdjustFilter extends AbstractPointFilter {

	private final float hFactor, sFactor, bFactor;

	public HSBAdjustFilter(float hFactor, float sFactor, float bFactor, ProgressEvents event) {
		super(event);
		this.hFactor = hFactor;
		this.sFactor = sFactor;
		this.bFactor = bFactor;
	}

	@Override
	public int filterRGB(int x, int y, int rgb) {
		float[] hsb = PixelUtils.rgbToHsb((rgb >> 16) & 0xff, (rgb >> 8) & 0xff, rgb & 0xff);
		// Saturation and brightness are clamped to 0..1, but hue gets hFactor added as it is, so a
		// hue of 0.9 shifted by 0.3 reaches hsbToRgb as 1.2.
		return (rgb & 0xff000000)
			| PixelUtils.hsbToRgb(hsb[0] + hFactor, ImageMath.clamp(hsb[1] + sFactor, 0, 1), ImageMath.clamp(hsb[2] + bFactor, 0, 1));
	}
}
