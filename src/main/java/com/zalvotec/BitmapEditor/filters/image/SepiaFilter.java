/*
 * A point filter that recomputes each pixel's colour from r, g and b by the chosen toning and
 * keeps alpha.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;

/**
 * Sepia toning. toning: 0 the full sepia matrix, 1 and 2 the sepia tint of a grey taken mostly
 * from green or from blue, 3 half sepia and half the original.
 */
public class SepiaFilter extends AbstractPointFilter {

	private final int toning;

	public SepiaFilter(int toning, ProgressEvents event) {
		super(event);
		this.toning = toning;
	}

	@Override
	public int filterRGB(int x, int y, int rgb) {
		int r = (rgb >> 16) & 0xff, g = (rgb >> 8) & 0xff, b = rgb & 0xff;
		float nr, ng, nb;
		if (toning == 1 || toning == 2) {
			float l = toning == 1 ? 0.2f * r + 0.7f * g + 0.1f * b : 0.2f * r + 0.2f * g + 0.6f * b;
			nr = l * 1.351f;
			ng = l * 1.203f;
			nb = l * 0.937f;
		} else {
			nr = 0.393f * r + 0.769f * g + 0.189f * b;
			ng = 0.349f * r + 0.686f * g + 0.168f * b;
			nb = 0.272f * r + 0.534f * g + 0.131f * b;
			if (toning == 3) {
				// The matrix can exceed 255 (white gives about 345 for red), so the sepia side is
				// capped before the average.
				nr = (Math.min(255, nr) + r) / 2;
				ng = (Math.min(255, ng) + g) / 2;
				nb = (Math.min(255, nb) + b) / 2;
			}
		}
		// Any toning other than 1, 2 or 3 gets the full matrix; every channel is rounded and
		// capped at 255.
		return (rgb & 0xff000000) | (Math.min(255, Math.round(nr)) << 16) | (Math.min(255, Math.round(ng)) << 8) | Math.min(255, Math.round(nb));
	}
}
