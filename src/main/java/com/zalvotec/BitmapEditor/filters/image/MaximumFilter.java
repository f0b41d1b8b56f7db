/*
 * Takes the maximum of each channel separately over the 3x3 block, so a red neighbour and a blue
 * neighbour give magenta. Because alpha is included, transparent pixels next to opaque ones become
 * opaque; neighbours off the image are read through pixel.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;

/**
 * Each channel (alpha included) becomes the largest value of that channel in the 3x3
 * neighbourhood.
 */
public class MaximumFilter extends AbstractWholeImageFilter {

	public MaximumFilter(ProgressEvents event) {
		super(event);
	}

	@Override
	protected int[] filterPixels(final int w, final int h, final int[] in) {
		final int[] out = new int[w * h];
		eachRow(w, h, y -> {
			for (int x = 0; x < w; x++) {
				int a = 0, r = 0, g = 0, b = 0;
				for (int dy = -1; dy <= 1; dy++)
					for (int dx = -1; dx <= 1; dx++) {
						int p = pixel(in, w, h, x + dx, y + dy);
						a = Math.max(a, p >>> 24);
						r = Math.max(r, (p >> 16) & 0xff);
						g = Math.max(g, (p >> 8) & 0xff);
						b = Math.max(b, p & 0xff);
					}
				out[y * w + x] = (a << 24) | (r << 16) | (g << 8) | b;
			}
		});
		return out;
	}
}
