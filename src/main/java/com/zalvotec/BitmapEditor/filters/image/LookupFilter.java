/*
 * The constructor precomputes a 256-entry table, one colour per brightness level, by interpolating
 * between adjacent pairs of the chosen colours. filterRGB then only computes a pixel's brightness,
 * looks it up and scales the alpha.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;

/**
 * Recolours by brightness through a gradient of the first colorsToUse (2..6) colours, dark to
 * light. type: 0 interpolates in RGB, 1 in HSB with the hue turning clockwise (rising; a full
 * turn between equal hues), 2 counter-clockwise. The source alpha scales the colour's alpha.
 */
public class LookupFilter extends AbstractPointFilter {

	private final int[] table = new int[256];

	public LookupFilter(int colorsToUse, int type, int[] colors, ProgressEvents event) {
		super(event);
		int n = ImageMath.clamp(colorsToUse, 2, colors.length);
		for (int i = 0; i < 256; i++) {
			float pos = i / 255f * (n - 1);
			// Example: n = 3 and i = 128 give pos ≈ 1.004, so k = 1 and t ≈ 0.004 between
			// colors[1] and colors[2]. At i = 255, pos is 2 and the min keeps k at 1 with t = 1,
			// so k + 1 stays in range.
			int k = Math.min(n - 2, (int) pos);
			table[i] = interpolate(pos - k, colors[k], colors[k + 1], type);
		}
	}

	private static int interpolate(float t, int c1, int c2, int type) {
		if (type != 1 && type != 2)
			return ImageMath.mixColors(t, c1, c2);
		float[] h1 = PixelUtils.rgbToHsb((c1 >> 16) & 0xff, (c1 >> 8) & 0xff, c1 & 0xff);
		float[] h2 = PixelUtils.rgbToHsb((c2 >> 16) & 0xff, (c2 >> 8) & 0xff, c2 & 0xff);
		float dh = h2[0] - h1[0];
		// Clockwise forces dh positive and counter-clockwise negative. For example, hue 0.8 to 0.2
		// clockwise gives dh = 0.4, and equal hues give a full turn of 1.
		if (type == 1 && dh <= 0)
			dh += 1;
		else if (type == 2 && dh >= 0)
			dh -= 1;
		int a = (int) ImageMath.lerp(t, c1 >>> 24, c2 >>> 24);
		return (a << 24) | PixelUtils.hsbToRgb(h1[0] + t * dh, ImageMath.lerp(t, h1[1], h2[1]), ImageMath.lerp(t, h1[2], h2[2]));
	}

	@Override
	public int filterRGB(int x, int y, int rgb) {
		int c = table[ImageMath.brightness(rgb)];
		// The table alpha times the source alpha over 255, so 255 with a source of 128 gives 128.
		return ((c >>> 24) * (rgb >>> 24) / 255 << 24) | (c & 0xffffff);
	}
}
