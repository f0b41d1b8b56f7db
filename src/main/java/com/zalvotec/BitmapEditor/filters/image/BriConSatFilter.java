/*
 * Adjusts brightness, contrast and saturation per pixel. The constructor folds brightness and
 * contrast into one 256-entry lookup table shared by all three channels, and filterRGB looks each
 * channel up. Unless saturation is 1, filterRGB then spreads the channels from their luminance.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;

/**
 * Brightness, contrast and saturation as factors (0..2, 1 = unchanged): channels are multiplied by
 * brightness, spread from mid grey by contrast, then spread from their luminance by saturation.
 */
public class BriConSatFilter extends AbstractPointFilter {

	private final int[] table = new int[256];
	private final float saturation;

	public BriConSatFilter(float brightness, float contrast, float saturation, ProgressEvents event) {
		super(event);
		this.saturation = saturation;
		// Example with brightness 1 and contrast 2: i = 200 gives (200 - 127.5) * 2 + 128 = 273,
		// clamped to 255, and i = 64 gives 1.
		for (int i = 0; i < 256; i++)
			table[i] = ImageMath.clamp((int) Math.floor((i * brightness - 127.5f) * contrast + 128), 0, 255);
	}

	@Override
	public int filterRGB(int x, int y, int rgb) {
		int r = table[(rgb >> 16) & 0xff], g = table[(rgb >> 8) & 0xff], b = table[rgb & 0xff];
		if (saturation != 1) {
			// Luminance uses the Rec. 601 weights; saturation 0 turns every channel into this grey
			// value.
			float l = 0.299f * r + 0.587f * g + 0.114f * b;
			r = ImageMath.clamp(Math.round(l + (r - l) * saturation), 0, 255);
			g = ImageMath.clamp(Math.round(l + (g - l) * saturation), 0, 255);
			b = ImageMath.clamp(Math.round(l + (b - l) * saturation), 0, 255);
		}
		// Alpha is kept from the input pixel.
		return (rgb & 0xff000000) | (r << 16) | (g << 8) | b;
	}
}
