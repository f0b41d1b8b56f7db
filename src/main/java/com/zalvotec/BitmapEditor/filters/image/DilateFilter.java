/*
 * Morphological dilation on a black-and-white mask: eachPixel hands each pixel with mask m and
 * index i, and a white pixel (m[i] false) becomes BLACK once enough of its 8 neighbours are black.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;

/**
 * Grows the black areas: a white pixel turns black when at least 9 - threshold of its 8
 * neighbours are black (threshold 1..10; 8 and above need one).
 */
public class DilateFilter extends AbstractBinaryFilter {

	private final int need;

	public DilateFilter(int threshold, ProgressEvents event) {
		super(event);
		// need stays within 1..8: threshold 3 gives 6, and 0 or below gives 8.
		need = Math.max(1, Math.min(8, 9 - threshold));
	}

	@Override
	protected int[] filterPixels(final int w, final int h, final int[] in) {
		return eachPixel(w, h, in, (m, x, y, i) -> !m[i] && blackNeighbours(m, w, h, x, y, false) >= need ? BLACK : in[i]);
	}
}
