/*
 * Precomputes a 256-entry colour table in the constructor, so filterRGB is one lookup plus alpha
 * scaling.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;

/**
 * Maps brightness onto a gradient from shadowColor (black) through midColor (mid grey) to
 * highColor (white); the source alpha scales the colour's alpha.
 */
public class TritoneFilter extends AbstractPointFilter {

	private final int[] table = new int[256];

	public TritoneFilter(int shadowColor, int midColor, int highColor, ProgressEvents event) {
		super(event);
		for (int i = 0; i < 256; i++)
			table[i] = i < 128 ? ImageMath.mixColors(i / 127.5f, shadowColor, midColor) : ImageMath.mixColors((i - 127.5f) / 127.5f, midColor, highColor);
	}

	@Override
	public int filterRGB(int x, int y, int rgb) {
		int c = table[ImageMath.brightness(rgb)];
		return ((c >>> 24) * (rgb >>> 24) / 255 << 24) | (c & 0xffffff);
	}
}
